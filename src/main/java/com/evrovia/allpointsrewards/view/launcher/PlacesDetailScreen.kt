/*
 * Shows one place after downloading its details. onCreate creates the service, disables the two
 * buttons and starts the download. load hands the result to showPlace, which fills the single row,
 * wires the deals and rewards buttons with the place's name, enables them and sets the favourite
 * item. The id, the search ids and the location are read from the intent that newIntent builds,
 * and the add and remove favourite calls use the logged-in user's id.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.FavoritePlaceBody
import com.evrovia.allpointsrewards.model.GetPlaceDetailsBody
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesService
import com.evrovia.allpointsrewards.view.UniversalListAdapter
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.doublekwik.R

/**
 * One place: its details row, the favourite item, and the way to its deals and its rewards. The
 * location passed in (if any) goes to the server for the distance and on to those screens.
 */
class PlacesDetailScreen : FavoriteMenuScreen() {

    private lateinit var placesService: PlacesService
    private val listAdapter = UniversalListAdapter()

    /**
     * A missing id is read as an empty string, so this getter never returns null.
     */
    private val placeId: String get() = intent.getStringExtra(KEY_PLACE_ID).orEmpty()
    /**
     * Read from the intent on each use, so it stays null when the caller passed no location.
     */
    private val location: Location? get() = intent.parcelableExtra(KEY_LOCATION)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFavoriteContentView(R.layout.place_detail_activity, getString(R.string.place_details))
        placesService = AllPointRewardsApplication.instance.retrofit.create(PlacesService::class.java)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = listAdapter
        // The buttons stay disabled until showPlace has run, since their handlers need the
        // downloaded place name.
        setButtonsEnabled(false)
        loadPlace()
    }

    private fun loadPlace() {
        // Latitude and longitude go to the server as strings, or both null when there is no
        // location.
        val body = GetPlaceDetailsBody(
            placeId,
            intent.getStringExtra(KEY_GOOGLE_PLACE_ID),
            intent.getStringExtra(KEY_GOOGLE_PLACE_REFERENCE_ID),
            location?.latitude?.toString(),
            location?.longitude?.toString()
        )
        // showPlace is passed as the callback for the downloaded details.
        load(placesService.getPlaceDetails(body), ::showPlace)
    }

    private fun showPlace(place: PlaceDetailsResponse) {
        listAdapter.setItems(listOf(PlaceDetailsRow(place)))
        findViewById<Button>(R.id.deals_button).setOnClickListener {
            startActivity(PlacesDealScreen.newIntent(placeId, place.placeName, location))
        }
        findViewById<Button>(R.id.rewards_button).setOnClickListener {
            startActivity(MyRewardsScreen.createIntent(placeId, place.placeName, location))
        }
        setButtonsEnabled(true)
        // A null isFavorite counts as not a favourite. Each toggle sends this placeId with the id
        // of the login it is given.
        updateConfig(favoriteConfig(place.isFavorite == true,
            { login -> placesService.addFavoritePlace(FavoritePlaceBody(placeId, login.getLoginId())).errorMessages() },
            { login -> placesService.removeFavoritePlace(FavoritePlaceBody(placeId, login.getLoginId())).errorMessages() }))
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        findViewById<Button>(R.id.deals_button).isEnabled = enabled
        findViewById<Button>(R.id.rewards_button).isEnabled = enabled
    }

    companion object {
        private const val KEY_PLACE_ID = "placeId"
        private const val KEY_GOOGLE_PLACE_ID = "googlePlaceId"
        private const val KEY_GOOGLE_PLACE_REFERENCE_ID = "googlePlaceReferenceId"
        private const val KEY_LOCATION = "location"

        /**
         * Every extra is put even when null, and a null extra reads back as null on the other
         * side.
         */
        fun newIntent(
            placeId: String,
            googlePlaceId: String? = null,
            googlePlaceReferenceId: String? = null,
            location: Location? = null
        ): Intent = Intent(AllPointRewardsApplication.instance, PlacesDetailScreen::class.java)
            .putExtra(KEY_PLACE_ID, placeId)
            .putExtra(KEY_GOOGLE_PLACE_ID, googlePlaceId)
            .putExtra(KEY_GOOGLE_PLACE_REFERENCE_ID, googlePlaceReferenceId)
            .putExtra(KEY_LOCATION, location)
    }
}
