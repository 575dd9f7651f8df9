/*
 * Shows the featured places near the user in a pull-to-refresh list. A load starts on each start
 * and on each swipe. The load gets an optional location, posts it as JSON to the places service,
 * parses the reply, and then either fills the list or handles the error. Connectivity errors are
 * shown inline and all other errors go to a dialog. The single disposable holds the current load:
 * it is disposed before each new load and on stop. After a successful load, the launcher action is
 * replaced so that the map screen receives the loaded places.
 */
package com.evrovia.allpointsrewards.view.favorites

import android.location.Location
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
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesRequest
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.launcher.ActionHandler
import com.evrovia.allpointsrewards.view.launcher.LauncherHost
import com.evrovia.allpointsrewards.view.launcher.MenuHandler
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.allpointsrewards.view.launcher.PlacesScreen
import com.evrovia.allpointsrewards.view.places.PlaceListAdapter
import com.evrovia.doublekwik.R
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import shared.common.core.data.config.ServiceConfig
import shared.common.core.data.errors.UnknownError
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.mobile.core.ui.ErrorDialogs
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.orNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class PlacesFragment : Fragment(), LauncherHost {

    private lateinit var listView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var errorTextView: TextView
    /**
     * Subscription of the most recent load; it stays null until the first load runs.
     */
    var disposable: Disposable? = null

    /**
     * Default map action, used until a load succeeds: it opens the places screen with no place
     * list.
     */
    override val launcher = ActionHandler {
        activity?.startActivity(
            PlacesScreen.newIntent(
                showVendors = true,
                showMyOffers = true,
                showMap = true
            )
        )
    }

    // ************************************************************
    // Fragment lifecycle events
    // ************************************************************

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = R.layout.places_screen_withoutmap

        // The view is not attached to the container here because the fragment manager attaches it.
        return inflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(R.id.list_view)
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        listView.addItemDecoration(dividerItemDecoration)

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        // The refresh colour is only set while a context is present; a null context leaves the
        // default scheme.
        context?.let { ctx ->
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(ctx, R.color.primary))
        }
        swipeRefreshLayout.setOnRefreshListener {
            // don't need to set isRefreshing, this is handled by the service call
            this.loadPlaces()
        }
        errorTextView = view.findViewById(R.id.error_text_view)

        // Without this call the fragment's onCreateOptionsMenu is not invoked.
        setHasOptionsMenu(true)
    }

    override fun onStart() {
        super.onStart()

        // Loading on every start means the list is fetched again when the user returns from a
        // detail or map screen.
        loadPlaces()
    }

    override fun onStop() {
        super.onStop()

        // Disposing here ends the subscription so its callbacks do not update this fragment's
        // views while it is stopped.
        disposable?.dispose()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The item counts as consumed whether MenuHandler or the superclass handled it.
        if(!MenuHandler.handle(this, item)) super.onOptionsItemSelected(item)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // No menu items are added while the fragment is detached and activity is null.
        activity?.apply { MenuHandler.addMenuItems(this@PlacesFragment, this, menu) }
    }

    // ************************************************************
    // Private methods
    // ************************************************************

    private fun loadPlaces() {
        // The activity is captured once so the success and error callbacks start screens from the
        // same host.
        val activity = requireActivity()
        disposable?.dispose()
        // The host activity must implement LocationAware, or this cast throws ClassCastException.
        disposable = LocationHelper.currentLocationOption(requireActivity() as LocationAware)
                .flatMap {
                    // An empty location option becomes null, so the request is still sent with
                    // null latitude and longitude.
                    requestPlaces(it.orNull()).toObservable()
                }
                .compose(DialogHelper.progressTransformer(
                        onStart = { swipeRefreshLayout.isRefreshing = true },
                        onEnd = { swipeRefreshLayout.isRefreshing = false }))
                .subscribe({
                    handleResponse(activity, it)
                }, {
                    handleError(activity, it)
                })
    }

    // invoked when getting all the data
    private fun handleResponse(activity: FragmentActivity, response: PlacesResponse) {
        // A missing place list is treated as empty, which shows an empty list rather than an
        // error.
        val places = response.places ?: arrayListOf()
        errorTextView.visibility = View.GONE
        listView.visibility = View.VISIBLE

        // Marks this fragment true in MenuHandler; the connectivity error path sets it back to
        // false.
        MenuHandler[this] = true

        // Null entries are dropped, and so are entries whose isOtherVendor is true. For example,
        // [A(false), null, B(true), C(null)] becomes [A, C].
        val shownPlaces = places.filterNotNull().filter { it.isOtherVendor != true }
        val placeListAdapter = PlaceListAdapter(activity, R.layout.placedetail_list_item, shownPlaces)

        placeListAdapter.setOnItemClickListener { _, position ->
            val place = shownPlaces.getOrNull(position)
            // Only an entry whose isOtherVendor is exactly false and that has a placeId opens the
            // detail screen, so C(null) above is listed but a tap on it does nothing.
            if(place != null && place.isOtherVendor == false && place.placeId != null) {
                val intent = PlacesDetailScreen.newIntent(
                        placeId = place.placeId,
                        googlePlaceId = place.googlePlaceId,
                        googlePlaceReferenceId = place.googlePlaceReferenceId
                )
                activity.startActivity(intent)
            }
        }

        // Each load builds a new adapter, which replaces the previous list contents.
        listView.adapter = placeListAdapter

        // map click
        launcher.onAction = {
            val list = places.filterIsInstance<PlaceDetailsResponse>()
            activity.startActivity(
                PlacesScreen.newIntent(
                    places = list,
                    showVendors = true,
                    showMyOffers = true,
                    showMap = true
                )
            )
        }
    }

    private fun handleError(activity: FragmentActivity, error: Throwable?) {
        // A null error is replaced with UnknownError, so errorMapped is never null below.
        val errorMapped: Throwable? = Option.of(error ?: UnknownError()).orNull()

        // A ConnectivityException hides the list, shows its message inline and yields an empty
        // option, so no dialog appears; any other error is kept for the dialog.
        val errorHandled = when(errorMapped) {
            is ConnectivityException -> {
                errorTextView.visibility = View.VISIBLE
                listView.visibility = View.GONE
                MenuHandler[this] = false
                errorTextView.text = errorMapped.message
                Option.empty()
            }
            else -> errorMapped?.let { Option.of(it) }
        } ?: Option.empty()

        // errors not shown inline are passed on to the error dialog
        val showErrorDialog = ErrorDialogs.errorHandler(activity)
        // Only a non-empty option reaches the error dialog.
        errorHandled.orNull()?.let { showErrorDialog(it) } ?: Option.empty()
    }

    // REST request and parsing
    private fun requestPlaces(location: Location?): Single<PlacesResponse> =
        ApiClient.httpPostUriSingle(
            Uri.parse("${ServiceConfig.baseUrl()}PlacesService.svc/GetFeaturedPlaces"),
            ApiClient.toJson(
                PlacesRequest(
                    latitude = location?.latitude?.toString(),
                    longitude = location?.longitude?.toString()
                )
            ).toRequestBody("application/json; charset=utf-8".toMediaType())
        )
            .map { parseResponse(it) }
            .flatMap { toErrorSingle(it) }
    /**
     * Gson throws on malformed JSON inside map, so that failure reaches handleError through the
     * subscriber.
     */
    private fun parseResponse(json: String): PlacesResponse = ApiClient.gsonInstance.fromJson(json, PlacesResponse::class.java)
    /**
     * Each parsed response is passed through orErrorSingle, and the Single it returns is the
     * result the subscriber receives.
     */
    private fun toErrorSingle(response: PlacesResponse) = response.orErrorSingle
}
