/*
 * Shows nearby places as a swipe-to-refresh list, taken either from places already stored in the
 * activity's intent or from a download through PlacesLoader. onStart picks the source and keeps
 * one Disposable, which onStop and a manual refresh dispose. A downloaded result goes through
 * handlePlacesResult. It draws the list with showPlaces and writes the places and search location
 * back into the intent, so later starts and the map view reuse them. A failure either shows a
 * connectivity message inline or goes to showError. The menu item reopens the activity with
 * show_map set to true.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.places.PlaceListAdapter
import com.evrovia.doublekwik.R
import shared.common.lib.android.location.LocationAware
import shared.common.core.data.errors.UnknownError
import shared.mobile.core.ui.ErrorDialogs
import shared.mobile.core.util.optional.ErrorMapper
import shared.lib.core.util.result.Result
import io.reactivex.disposables.Disposable
import io.reactivex.Observable

class PlacesListFragment : Fragment() {


    /**
     * Holds whichever subscription onStart or refreshPlaces started last; onStart assigns it
     * before any onStop can read it.
     */
    private lateinit var onStartDisposable: Disposable

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var listView: RecyclerView
    private lateinit var errorTextView: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.places_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        context?.let { swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.primary)) }
        swipeRefreshLayout.setOnRefreshListener { refreshPlaces() }

        listView = view.findViewById(R.id.list_view)
        listView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        errorTextView = view.findViewById(R.id.error_text_view)

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.map_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = activity as? AppCompatActivity ?: return false

        return when (item.itemId) {
            R.id.action_map -> {
                // Intent.putExtra changes and returns the activity's own intent, so the relaunched
                // activity also receives any placeDetailsList and location extras saved there.
                activity.startActivity(activity.intent.putExtra("show_map", true))
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onStart() {
        // The elvis below falls back to downloading both when the intent is null and when it lacks
        // placeDetailsList, because the inner let then yields null as well.
        super.onStart()

        // Reuse the places saved in the intent, otherwise download them
        onStartDisposable = requireActivity().intent?.let { intent ->
            intent.getParcelableArrayListExtra<PlaceDetailsResponse>("placeDetailsList")
                ?.let { placeDetailsList ->
                    showPlaces(
                        requireActivity(),
                        placeDetailsList,
                        intent.getParcelableExtra("location")
                    )
                    // Subscribing to an empty Observable yields a Disposable for the cached path,
                    // so onStartDisposable is set in both branches and onStop can dispose it.
                    Observable.empty<Unit>().subscribe()
                }
        } ?: downloadPlaces(requireActivity())
    }

    override fun onStop() {
        super.onStop()

        onStartDisposable.dispose()
    }

    private fun refreshPlaces() {
        // Disposing first keeps the earlier subscription from delivering a result once the new
        // download has started.
        onStartDisposable.dispose()
        onStartDisposable = downloadPlaces(requireActivity())
    }

    /**
     * Casts the activity to LocationAware, so a host that does not implement it throws
     * ClassCastException. Each emission is destructured into the response and an optional
     * ConnectivityException, while a stream error goes to showError instead.
     */
    private fun downloadPlaces(activity: FragmentActivity): Disposable {

        return PlacesLoader.loadPlaces(
            activity as LocationAware
        )
            .compose(
                DialogHelper
                    .progressTransformer({
                        // DialogHelper.progressTransformer gets two callbacks: this one sets the
                        // refresh spinner and the next one clears it.
                        swipeRefreshLayout.isRefreshing = true
                    }, {
                        swipeRefreshLayout.isRefreshing = false
                    })
            )
            .subscribe({ (placesResponse, connectivityException) ->
                handlePlacesResult(activity, placesResponse, connectivityException)
            }, { exception ->
                showError(activity, exception)
            })
    }

    private fun handlePlacesResult(
        activity: FragmentActivity,
        placesResponse: PlacesResponse,
        connectivityException: ConnectivityException?
    ) {

        // A connectivity failure replaces the list with its message and saves nothing to the
        // intent.
        if (connectivityException != null) {
            errorTextView.visibility = View.VISIBLE
            listView.visibility = View.GONE
            errorTextView.text = connectivityException.message
        } else {
            // A null places list is treated as empty, so an empty list is shown and cached rather
            // than failing.
            val places = placesResponse.places ?: ArrayList()
            val cityCenter = placesResponse.cityCenter
            var location: Location? = null

            // Without a city center the location stays null and is passed on and stored as null.
            if (cityCenter != null) {
                location = Location("Places Search")
                location.latitude = cityCenter.latitude
                location.longitude = cityCenter.longitude
            }
            showPlaces(
                activity,
                ArrayList(places.filterIsInstance<PlaceDetailsResponse>()), location
            )

            // The unfiltered places are cached, while only the PlaceDetailsResponse items are
            // shown; PlacesMapFragment reads these same two extras.
            activity.intent.putParcelableArrayListExtra("placeDetailsList", ArrayList(places))
            activity.intent.putExtra("location", location)
        }
    }

    /**
     * Wraps the throwable, or an UnknownError when it is null, in an error Result, extracts the
     * error with ErrorMapper and passes it to the dialog handler that ErrorDialogs builds for this
     * activity.
     */
    private fun showError(activity: FragmentActivity, exception: Throwable?) {
        val result = Result.error(
            exception ?: UnknownError()
        )
        val handleError =
            ErrorDialogs.errorDialogHandler(activity)
        val error =
            ErrorMapper.errorOrNull(result)
        val handled = error?.let { handleError.invoke(it) }
        if (handled == null) {
            Result.success()
        }
    }

    /**
     * Runs on both the cached and the downloaded path: it hides the error text, logs a
     * view_item_list analytics event with a fixed category each time, and binds a new adapter.
     */
    private fun showPlaces(
        activity: FragmentActivity,
        placeDetailsList: ArrayList<PlaceDetailsResponse>,
        location: Location?
    ) {
        errorTextView.visibility = View.GONE
        listView.visibility = View.VISIBLE

        val app = AllPointRewardsApplication.instance
        val firebaseAnalytics = app.firebaseAnalytics
        val bundle = Bundle()
        bundle.putString("item_category", "Places Category/Search List")
        firebaseAnalytics.logEvent("view_item_list", bundle)
        // Only places whose isOtherVendor equals false become rows; for places flagged false,
        // true, false the list has two rows.
        val filteredPlace = placeDetailsList.filter { it.isOtherVendor == false}

        val placesList = ArrayList(filteredPlace)
        val adapter =
            PlaceListAdapter(activity, R.layout.placedetail_list_item, placesList)
        // The index is a row of the adapter's list, so it is looked up in that same filtered list.
        adapter.setOnItemClickListener { view, index ->
            placesList.getOrNull(index)?.let { details ->
                if (details.isOtherVendor == false && details.placeId != null) {
                    val intent = PlacesDetailScreen.newIntent(
                        details.placeId,
                        details.googlePlaceId,
                        details.googlePlaceReferenceId,
                        location
                    )
                    view.context.startActivity(intent)
                }
            }
        }
        // Setting a new adapter replaces the previous rows instead of merging with them.
        listView.adapter = adapter
    }
}
