package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.os.Bundle
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.doublekwik.R

/**
 * The places list or map ("show_map"), one download shared by both through this screen's intent
 * ("placeDetailsList", "location"). The list and map restart this screen with "show_map" switched;
 * it is single-top, so the switch happens here.
 */
class PlacesScreen : LocationUpScreen(), ConnectivityHost {

    override lateinit var connectivityMixin: ConnectivityState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.places_host_activity, getString(R.string.places))
        connectivityMixin = ConnectivityState(this)
        if (savedInstanceState == null) showFragment()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showFragment()
    }

    private fun showFragment() {
        val fragment = if (intent.getBooleanExtra(KEY_SHOW_MAP, false)) PlacesMapFragment() else PlacesListFragment()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    companion object {
        const val KEY_PLACE_ID = "placeId"
        const val KEY_API_TAG = "apiTag"
        const val KEY_SHOW_ONLY_FAVORITES = "showOnlyFavorites"
        private const val KEY_SHOW_MAP = "show_map"
        private const val KEY_PLACES = "placeDetailsList"

        /**
         * [placeId]: the reference of a searched place, whose surroundings are listed ([body]: a
         * search was made); [apiTag]: a tagged list such as "MyFavoritePlaces", of which
         * [showOnlyFavorites] keeps the favourites; neither: the featured places near the device.
         * [places]: places already downloaded, shown without a new download. [showMap]: on the map,
         * else in the list.
         */
        fun newIntent(
            placeId: String? = null,
            body: Boolean = false,
            apiTag: String? = null,
            showOtherLocations: Boolean = false,
            showOnlyFavorites: Boolean = false,
            showVendors: Boolean = false,
            showMyOffers: Boolean = false,
            places: List<PlaceDetailsResponse>? = null,
            showMap: Boolean = false
        ): Intent = Intent(AllPointRewardsApplication.instance, PlacesScreen::class.java)
            .putExtra(KEY_PLACE_ID, placeId)
            .putExtra("body", body)
            .putExtra(KEY_API_TAG, apiTag)
            .putExtra("showOtherLocations", showOtherLocations)
            .putExtra(KEY_SHOW_ONLY_FAVORITES, showOnlyFavorites)
            .putExtra("showVendors", showVendors)
            .putExtra("showMyOffers", showMyOffers)
            .putExtra(KEY_SHOW_MAP, showMap)
            .apply { places?.let { putParcelableArrayListExtra(KEY_PLACES, ArrayList(it)) } }
    }
}
