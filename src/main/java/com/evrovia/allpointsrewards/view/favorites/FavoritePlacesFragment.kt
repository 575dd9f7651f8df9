/*
 * Shows the user's favorite places in a pull-to-refresh list, fetched by a JSON POST with the
 * "MyFavoritePlaces" tag to the configured service base URL. onResume triggers loadPlaces, which
 * sends the request, parses the body and either fills the list (showPlaces) or reports the failure
 * (showError). One shared disposable tracks the request in flight and is cleared before each
 * reload and on pause. The views bound in onCreateView must exist before any load runs. After a
 * successful load, the launcher action is replaced so that it hands the loaded places to the
 * places screen.
 */
package com.evrovia.allpointsrewards.view.favorites

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesRequest
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.launcher.ActionHandler
import com.evrovia.allpointsrewards.view.launcher.LauncherHost
import com.evrovia.allpointsrewards.view.launcher.MenuHandler
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.allpointsrewards.view.launcher.PlacesScreen
import com.evrovia.allpointsrewards.view.places.PlaceListAdapter
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException

import com.evrovia.doublekwik.R

import shared.common.core.data.errors.UnknownError
import shared.common.core.data.config.ServiceConfig
import shared.mobile.core.ui.ErrorDialogs
import shared.mobile.core.util.optional.ErrorMapper
import shared.lib.core.util.result.Result

import io.reactivex.Single
import io.reactivex.disposables.Disposable

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class FavoritePlacesFragment : Fragment(), LauncherHost {

    /**
     * The single request in flight; disposed before each new load and in onPause, so at most one
     * subscription updates the views.
     */
    private var disposable: Disposable? = null

    /**
     * Fallback action used until a load succeeds: it opens the places screen without any places,
     * and showPlaces later swaps in an action that passes the loaded list.
     */
    override val launcher = ActionHandler {
        startActivity(
            PlacesScreen.newIntent(
                apiTag = "MyFavoritePlaces",
                showOtherLocations = true,
                showOnlyFavorites = true,
                showMap = true
            )
        )
    }

    /**
     * Bound in onCreateView; loadPlaces (run from onResume) and its callbacks assume these are
     * already set.
     */
    private lateinit var listView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var errorTextView: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout = inflater.inflate(
            R.layout.places_screen_withoutmap,
            container, false
        )

        listView = layout.findViewById(R.id.list_view)

        listView.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )

        swipeRefreshLayout = layout.findViewById(R.id.swipe_refresh_layout)

        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(requireContext(), R.color.primary)
        )

        swipeRefreshLayout.setOnRefreshListener(this::onRefreshRequested)

        errorTextView = layout.findViewById(R.id.error_text_view)

        // Without this, onCreateOptionsMenu is never called for this fragment and the MenuHandler
        // items would not appear.
        setHasOptionsMenu(true)

        return layout
    }

    override fun onResume() {
        super.onResume()
        loadPlaces()
    }

    override fun onPause() {
        super.onPause()
        // Stops pending callbacks from touching the views while paused; onResume starts a fresh
        // load, so nothing is lost.
        disposable?.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        MenuHandler.addMenuItems(this, requireActivity(), menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true even when neither MenuHandler nor the superclass handles the item.
        if (!MenuHandler.handle(this, item)) {
            super.onOptionsItemSelected(item)
        }

        return true
    }

    private fun fetchFavoritePlaces(): Single<PlacesResponse> {
        val url = Uri.parse(
            ServiceConfig.baseUrl()
        )

        val placesRequest = PlacesRequest(
            apiTag = "MyFavoritePlaces"
        )

        val body = ApiClient.toJson(placesRequest).toRequestBody(
            "application/json; charset=utf-8".toMediaTypeOrNull()
        )

        // The response body is parsed with the shared Gson instance, then passed through
        // orErrorSingle, whose Single becomes the result seen by subscribers.
        return ApiClient.httpPostUriSingle(url, body)
            .map(this::parsePlacesResponse)
            .flatMap { it.orErrorSingle }
    }

    private fun parsePlacesResponse(body: String): PlacesResponse {
        return ApiClient.gsonInstance
            .fromJson(body, PlacesResponse::class.java)
    }

    private fun loadPlaces() {
        // Cancels any earlier request, so a pull-to-refresh during a running load leaves only the
        // newest result to reach the views.
        disposable?.dispose()

        // The transformer's two callbacks turn the refresh spinner on and off around the request.
        disposable = fetchFavoritePlaces()
            .compose(
                DialogHelper.progressTransformer(
                    { swipeRefreshLayout.isRefreshing = true },
                    { swipeRefreshLayout.isRefreshing = false }
                )
            )
            .subscribe(this::showPlaces, this::showError)
    }

    private fun onRefreshRequested() {
        loadPlaces()
    }

    private fun showPlaces(response: PlacesResponse) {
        val places = response.places
        errorTextView.visibility = View.GONE
        listView.visibility = View.VISIBLE

        val activity = requireActivity()
        // A null list becomes empty, null entries are dropped, and only places whose isOtherVendor
        // is exactly false stay. For example, [A(false), null, B(true), C(null)] yields [A].
        val shownPlaces = places?.filterNotNull()
            ?.filter { it.isOtherVendor == false }
            .orEmpty()

        // clickIndex refers to shownPlaces, the same filtered list the adapter shows. An
        // out-of-range index or a place without placeId does nothing.
        val listener = { view: View, clickIndex: Int ->
            val place = shownPlaces.getOrNull(clickIndex)
            if (place != null && place.isOtherVendor == false && place.placeId != null) {
                val intent = PlacesDetailScreen.newIntent(
                    placeId = place.placeId,
                    googlePlaceId = place.googlePlaceId,
                    googlePlaceReferenceId = place.googlePlaceReferenceId
                )
                view.context.startActivity(intent)
            }
        }

        listView.adapter =
            PlaceListAdapter(activity, R.layout.placedetail_list_item, shownPlaces).apply {
                setOnItemClickListener(listener)
            }
        // Unlike the list, this passes every PlaceDetailsResponse in the unfiltered response,
        // including other-vendor places.
        launcher.onAction = {
            requireActivity().startActivity(
                PlacesScreen.newIntent(
                    places = places?.filterIsInstance<PlaceDetailsResponse>(),
                    apiTag = "MyFavoritePlaces",
                    showOtherLocations = true,
                    showOnlyFavorites = true,
                    showMap = true
                )
            )
        }
    }

    private fun showError(e: Throwable?) {
        // A null throwable is replaced with UnknownError, so the failure always carries an error.
        val failure = Result.failure(e ?: UnknownError())

        // Connectivity errors are shown in place of the list; anything else goes to the error handler
        val shownInline = ErrorMapper.errorOrNull(failure)?.let { error ->
            if (error is ConnectivityException) {
                errorTextView.visibility = View.VISIBLE
                listView.visibility = View.GONE
                errorTextView.text = error.message

                // Marks a connectivity error as already shown, so the dialog step below skips it.
                Result.success()
            } else {
                Result.failure(error)
            }
        } ?: Result.success()

        val errorHandler = ErrorDialogs.createErrorHandler(requireActivity())
        // Only non-connectivity errors reach the dialog handler; when shownInline is a success,
        // errorOrNull yields null and no dialog is shown.
        ErrorMapper.errorOrNull(shownInline)?.let(errorHandler) ?: Result.success()
    }
}
