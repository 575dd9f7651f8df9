package com.evrovia.allpointsrewards.core.maps

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.PlaceMarkers
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.doublekwik.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import io.reactivex.disposables.CompositeDisposable
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationMixin

/**
 * The places of a deal or a reward on a full-screen map, titled with the deal's name. A marker's
 * info window opens its place.
 */
class DealsMapScreen : AppCompatActivity(), ToolbarHost, LocationAware {

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var locationMixin: LocationMixin
    private val disposables = CompositeDisposable()

    private val location: Location? get() = intent.parcelableExtra(KEY_LOCATION)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deals_map_activity)
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin {
            title = intent.getStringExtra(KEY_HEADER_TEXT) ?: getString(R.string.places)
            setDisplayHomeAsUpEnabled(true)
        }
        locationMixin = LocationMixin(this)
        (supportFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment).getMapAsync(::showPlaces)
    }

    private fun showPlaces(map: GoogleMap) {
        val places = intent.getParcelableArrayListExtra<PlaceDetailsResponse>(KEY_PLACES) ?: arrayListOf()
        PlaceMarkers.showPlaceMarkers(this, disposables, map, places, location)
        map.setOnInfoWindowClickListener { marker ->
            (marker.tag as? PlaceDetailsResponse)?.placeId?.let { placeId ->
                val place = marker.tag as PlaceDetailsResponse
                startActivity(PlacesDetailScreen.newIntent(placeId, place.googlePlaceId, place.googlePlaceReferenceId, location))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) true.also { finish() } else super.onOptionsItemSelected(item)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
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
