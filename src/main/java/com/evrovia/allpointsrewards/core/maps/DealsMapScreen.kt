/*
 * Shows the places passed in the intent as markers on a full-screen Google map. createIntent packs
 * the places, header and position as extras. onCreate sets the layout with that header, or the
 * places string when there is none, and then asks the map fragment for its map. Once the map is
 * ready, showPlaces draws the markers through PlaceMarkers and sends info-window clicks to the
 * place detail screen.
 */
package com.evrovia.allpointsrewards.core.maps

import android.content.Intent
import android.location.Location
import android.os.Bundle
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.LocationUpScreen
import com.evrovia.allpointsrewards.view.launcher.PlaceMarkers
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.doublekwik.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import io.reactivex.disposables.CompositeDisposable

/**
 * The places of a deal or a reward on a full-screen map, titled with the deal's name. A marker's
 * info window opens its place.
 */
class DealsMapScreen : LocationUpScreen() {

    private val disposables = CompositeDisposable()

    /**
     * This is read from the intent on each access. It is null when the caller had no position, and
     * it is passed on as is to the markers and the detail screen.
     */
    private val location: Location? get() = intent.parcelableExtra(KEY_LOCATION)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deals_map_activity, intent.getStringExtra(KEY_HEADER_TEXT) ?: getString(R.string.places))
        (supportFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment).getMapAsync(::showPlaces)
    }

    private fun showPlaces(map: GoogleMap) {
        // A missing extra shows an empty map instead of failing.
        val places = intent.getParcelableArrayListExtra<PlaceDetailsResponse>(KEY_PLACES) ?: arrayListOf()
        PlaceMarkers.showPlaceMarkers(this, disposables, map, places, location)
        // Only a marker tagged with a place that has a placeId opens the details. A click on any
        // other marker does nothing.
        map.setOnInfoWindowClickListener { marker ->
            (marker.tag as? PlaceDetailsResponse)?.placeId?.let { placeId ->
                val place = marker.tag as PlaceDetailsResponse
                startActivity(PlacesDetailScreen.newIntent(placeId, place.googlePlaceId, place.googlePlaceReferenceId, location))
            }
        }
    }

    override fun onDestroy() {
        // Stops any work that PlaceMarkers started with these disposables once the screen is
        // destroyed.
        disposables.dispose()
        super.onDestroy()
    }

    companion object {
        private const val KEY_PLACES = "placeDetailsList"
        private const val KEY_HEADER_TEXT = "headerText"
        private const val KEY_LOCATION = "location"

        fun createIntent(places: ArrayList<PlaceDetailsResponse>, headerText: String?, location: Location?): Intent =
            Intent(AllPointRewardsApplication.instance, DealsMapScreen::class.java)
                .putParcelableArrayListExtra(KEY_PLACES, places)
                .putExtra(KEY_HEADER_TEXT, headerText)
                .putExtra(KEY_LOCATION, location)
    }
}
