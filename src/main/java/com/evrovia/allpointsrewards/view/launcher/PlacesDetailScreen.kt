package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.FavoritePlaceBody
import com.evrovia.allpointsrewards.model.GetPlaceDetailsBody
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesService
import com.evrovia.allpointsrewards.model.getOniErrorSingle
import com.evrovia.allpointsrewards.view.UniversalListAdapter
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.doublekwik.R
import io.reactivex.disposables.Disposable
import shared.mobile.core.ui.ErrorDialogs

/**
 * One place: its details row, the favourite item, and the way to its deals and its rewards. The
 * location passed in (if any) goes to the server for the distance and on to those screens.
 */
class PlacesDetailScreen : AppCompatActivity(), ToolbarHost, ConnectivityHost, FavoriteMenuHost {

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var connectivityMixin: ConnectivityState
    override lateinit var favoriteMenuController: FavoriteMenuController
    private lateinit var placesService: PlacesService
    private val listAdapter = UniversalListAdapter()
    private var loadDisposable: Disposable? = null

    private val placeId: String get() = intent.getStringExtra(KEY_PLACE_ID).orEmpty()
    private val location: Location? get() = intent.parcelableExtra(KEY_LOCATION)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.place_detail_activity)
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin {
            setTitle(getString(R.string.place_details))
            setDisplayHomeAsUpEnabled(true)
        }
        connectivityMixin = ConnectivityState(this)
        favoriteMenuController = FavoriteMenuController(RegistrationObservableMixin(this))
        placesService = AllPointRewardsApplication.instance.retrofit.create(PlacesService::class.java)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = listAdapter
        setButtonsEnabled(false)
        loadPlace()
    }

    private fun loadPlace() {
        val progressBar = findViewById<View>(R.id.progress_bar)
        val body = GetPlaceDetailsBody(
            placeId,
            intent.getStringExtra(KEY_GOOGLE_PLACE_ID),
            intent.getStringExtra(KEY_GOOGLE_PLACE_REFERENCE_ID),
            location?.latitude?.toString(),
            location?.longitude?.toString()
        )
        loadDisposable = placesService.getPlaceDetails(body)
            .compose(connectivityTransformer())
            .flatMap { it.getOniErrorSingle() }
            .compose(DialogHelper.progressTransformer<PlaceDetailsResponse>(
                { progressBar.visibility = View.VISIBLE }, { progressBar.visibility = View.GONE }))
            .subscribe(::showPlace) { ErrorDialogs.errorHandler(this, onSubmit = ::finish)(it) }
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
        updateConfig(favoriteConfig(place.isFavorite == true,
            { login -> placesService.addFavoritePlace(FavoritePlaceBody(placeId, login.getLoginId())).errorMessages() },
            { login -> placesService.removeFavoritePlace(FavoritePlaceBody(placeId, login.getLoginId())).errorMessages() }))
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        findViewById<Button>(R.id.deals_button).isEnabled = enabled
        findViewById<Button>(R.id.rewards_button).isEnabled = enabled
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        (this as FavoriteMenuHost).onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when {
        (this as FavoriteMenuHost).onOptionsItemSelected(item) -> true
        item.itemId == android.R.id.home -> true.also { finish() }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        loadDisposable?.dispose()
        favoriteMenuController.getDisposables().dispose()
        super.onDestroy()
    }

    companion object {
        private const val KEY_PLACE_ID = "placeId"
        private const val KEY_GOOGLE_PLACE_ID = "googlePlaceId"
        private const val KEY_GOOGLE_PLACE_REFERENCE_ID = "googlePlaceReferenceId"
        private const val KEY_LOCATION = "location"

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
