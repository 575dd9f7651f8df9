/*
 * Shows places as markers on a Google map and shares the activity intent's placeDetailsList and
 * location extras with the list view. Each onStart requests the map. Once the map is ready,
 * onMapReady configures it and either draws markers from the cached extras or downloads places,
 * caching them on success. Every subscription goes into one CompositeDisposable that onStop
 * clears. Tapping a marker's info window opens the place detail screen, and the menu item reopens
 * the activity with show_map set to false.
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
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.doublekwik.R
import shared.common.lib.android.location.LocationAware
import shared.common.core.data.errors.UnknownError
import shared.mobile.core.ui.ErrorDialogs
import shared.mobile.core.util.optional.ErrorMapper
import shared.lib.core.util.result.Result
import io.reactivex.disposables.CompositeDisposable

class PlacesMapFragment : Fragment() {

    private lateinit var supportMapFragment: SupportMapFragment
    private lateinit var progressBar: View
    private lateinit var errorTextView: TextView

    /**
     * Unlike dispose, clear leaves the container usable, so this one instance serves every later
     * start after each onStop.
     */
    private val disposables = CompositeDisposable()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = activity as? AppCompatActivity ?: return false

        return when (item.itemId) {
            R.id.action_list -> {
                activity.startActivity(activity.intent.putExtra("show_map", false))
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The map is requested on every start, so markers are drawn or places loaded again after
        // each stop, because onStop cancelled the earlier subscriptions.
        supportMapFragment.getMapAsync { onMapReady(it) }
    }

    override fun onStop() {
        super.onStop()
        disposables.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.places_map_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The map lives in a child fragment, which is found by its id in this fragment's layout.
        supportMapFragment = childFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment
        progressBar = view.findViewById(R.id.progress_bar)
        errorTextView = view.findViewById(R.id.error_text_view)

        setHasOptionsMenu(true)
    }

    private fun onMapReady(googleMap: GoogleMap) {

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        googleMap.setBuildingsEnabled(true)
        googleMap.setIndoorEnabled(true)
        googleMap.setTrafficEnabled(true)
        googleMap.uiSettings.setZoomControlsEnabled(true)
        googleMap.uiSettings.setMyLocationButtonEnabled(false)
        googleMap.uiSettings.setCompassEnabled(true)
        googleMap.uiSettings.setMapToolbarEnabled(false)
        googleMap.uiSettings.setRotateGesturesEnabled(true)
        // Info-window taps go to onMarkerClick, which reads the place from the marker's tag.
        googleMap.setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener { marker ->
            onMarkerClick(marker)
        })

        val placeDetailsList =
            requireActivity().intent.getParcelableArrayListExtra<PlaceDetailsResponse>("placeDetailsList")
        // Cached places skip the download, and PlaceMarkers.showPlaceMarkers receives the same
        // disposables as on the download path.
        if (placeDetailsList != null) {
            PlaceMarkers.showPlaceMarkers(
                requireActivity() as LocationAware,
                disposables,
                googleMap,
                placeDetailsList,
                requireActivity().intent.getParcelableExtra("location")
            )
        } else {
            val downloadPlacesDisposable =
                PlacesLoader.loadPlaces(
                    requireActivity() as LocationAware
                )
                    .compose(
                        DialogHelper
                            .progressTransformer({
                                progressBar.visibility = View.VISIBLE
                            }, {
                                progressBar.visibility = View.GONE
                            })
                    )
                    .subscribe({ (placesResponse, connectivityException) ->
                        onPlacesLoaded(googleMap, placesResponse, connectivityException)
                    }, { exception ->
                        showError(exception)
                    })
            // Adding the download to disposables lets onStop cancel it if the fragment stops
            // before it finishes.
            disposables.add(downloadPlacesDisposable)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.list_menu, menu)
    }

    /**
     * Expects the marker tag to be a PlaceDetailsResponse. Any other tag, a place whose
     * isOtherVendor is not false, or a null placeId does nothing. The location comes from the
     * intent's cached extra.
     */
    private fun onMarkerClick(marker: Marker) {
        (marker.getTag() as? PlaceDetailsResponse)?.let { details ->
            if (details.isOtherVendor == false && details.placeId != null) {
                startActivity(
                    PlacesDetailScreen.newIntent(
                        placeId = details.placeId,
                        googlePlaceReferenceId = details.googlePlaceReferenceId,
                        location = requireActivity().intent?.getParcelableExtra("location")
                    )
                )
            }
        }
    }

    /**
     * Markers are drawn even when a ConnectivityException came with the response, using whatever
     * places that response holds.
     */
    private fun onPlacesLoaded(
        googleMap: GoogleMap,
        placesResponse: PlacesResponse,
        connectivityException: ConnectivityException?
    ) {
        errorTextView.visibility = View.GONE

        val places = placesResponse.places ?: ArrayList()

        var location: Location? = null
        val cityCenter = placesResponse.cityCenter
        if (cityCenter != null) {
            location = Location("Places Search")
            location.latitude = cityCenter.latitude
            location.longitude = cityCenter.longitude
        }

        PlaceMarkers.showPlaceMarkers(
            requireActivity() as LocationAware,
            disposables,
            googleMap,
            places.filterIsInstance<PlaceDetailsResponse>() as ArrayList<PlaceDetailsResponse>,
            location
        )

        // Only a response without a connectivity error is cached, so a failed load is fetched
        // again on the next start.
        if (connectivityException == null) {
            requireActivity().intent.putParcelableArrayListExtra(
                "placeDetailsList",
                ArrayList(places)
            )
            requireActivity().intent.putExtra("location", location)
        }
    }

    /**
     * Takes the same error path as the list view: the throwable, or an UnknownError for null, is
     * wrapped in an error Result, mapped by ErrorMapper and passed to the ErrorDialogs handler.
     */
    private fun showError(exception: Throwable?) {
        val result = Result.error(
            exception ?: UnknownError()
        )
        val handleError =
            ErrorDialogs.errorDialogHandler(requireActivity())
        val error =
            ErrorMapper.errorOrNull(result)
        val handled = error?.let { handleError.invoke(it) }
        if (handled == null) {
            Result.success()
        }
    }
}
