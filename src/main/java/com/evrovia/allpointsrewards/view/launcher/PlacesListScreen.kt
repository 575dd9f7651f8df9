/*
 * Shows the places linked to a deal or reward as a list under a small map preview. Each onStart
 * picks a location, taking the intent extra if there is one and otherwise the optional result from
 * LocationHelper. It posts that location with the deal id to one of two PlacesService endpoints
 * and turns an error response into a failure. It then fills the RecyclerView and centres the map
 * on the first place, while a progress transformer hides the content. The subscription is disposed
 * in onStop, so every return to the screen reloads from scratch. A row tap opens the place detail
 * screen, and a map tap opens the deals map with the whole list.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.core.maps.DealsMapScreen
import com.evrovia.allpointsrewards.model.GetPlacesByDealIdBody
import com.evrovia.allpointsrewards.model.GetPlacesByRewardIdBody
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.model.PlacesService
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdHost
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdToolbarMixin
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.handleMenuItem
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.inflateMobileIdMenu
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.popMobileIdFragmentFor
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.places.PlaceListAdapter
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.doublekwik.R
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable
import shared.mobile.core.ui.errorDialogHandler
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.orNull
import shared.common.core.data.errors.UnknownError
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationMixin

/**
 * The overridden lateinit mixin properties are assigned at the start of onCreate; reading any of
 * them before that throws UninitializedPropertyAccessException.
 */
class PlacesListScreen : AppCompatActivity(),
    ToolbarHost,
    MobileIdHost,
    LocationAware,
    ConnectivityHost {

    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var linearLayout: LinearLayout
    private lateinit var supportMapFragment: SupportMapFragment
    private lateinit var placesService: PlacesService
    private var selectedPosition: Int = 0

    /**
     * A missing extra yields an empty string rather than null, so both request bodies in
     * loadPlaces always receive a non-null id.
     */
    private val dealId: String
        get() = intent.stringExtra(KEY_DEAL_ID).orEmpty()

    /**
     * Only read when the map is tapped, where it becomes the header text of the deals map screen.
     */
    private val headerValue: String
        get() = intent.stringExtra(KEY_HEADER_VALUE).orEmpty()

    /*Mix-ins*/
    override lateinit var mobileIdToolbarMixin: MobileIdToolbarMixin

    override lateinit var locationMixin: LocationMixin

    override lateinit var connectivityMixin: ConnectivityState

    override lateinit var toolbarMixin: ToolbarMixin

    /**
     * Only views and the service are set up here; loading waits for onStart, so every lateinit
     * field the chain touches is assigned before it runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.places_screen)

        /*Setup mix-ins*/
        mobileIdToolbarMixin = MobileIdToolbarMixin(this)
        locationMixin = LocationMixin(this)
        connectivityMixin = ConnectivityState(this)
        toolbarMixin = ToolbarMixin(this)

        onCreateToolbarMixin {
            setTitle(getString(R.string.places))
        }

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        placesService = AllPointRewardsApplication.instance.retrofit
            .create(PlacesService::class.java)
        supportMapFragment =
            supportFragmentManager.findFragmentById(R.id.support_map_fragment) as SupportMapFragment
        recyclerView = findViewById(R.id.recycler_view)
        // With no item animator, rows appear without animation each time onStart installs a new
        // adapter.
        recyclerView.itemAnimator = null
        linearLayout = findViewById(R.id.linear_layout)
        progressBar = findViewById(R.id.progress_bar)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        inflateMobileIdMenu(menu)
        // Returning true always shows the menu inflated by inflateMobileIdMenu.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handleMenuItem is consulted only when the superclass did not consume the item, because
        // of the short-circuiting or.
        return super.onOptionsItemSelected(item) || handleMenuItem(item)
    }

    /**
     * The toolbar's navigation button also lands here. The mobile-id helper gets the first chance,
     * then the fragment back stack, and the default behaviour runs only when neither consumed the
     * press.
     */
    override fun onBackPressed() {
        val hostHandledBackPress = popMobileIdFragmentFor(this)

        if (!hostHandledBackPress && !supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    /**
     * Assigned in every onStart and disposed in the matching onStop; the activity lifecycle orders
     * these so it is always set before disposal.
     */
    private lateinit var onStartDisposable: Disposable
    /**
     * The chain runs optional location, then the places request, then the error check, then the
     * list and map as a Completable. If the location Maybe completes empty, the later steps are
     * skipped and the success callback runs with nothing shown. An error from any step reaches
     * handleError.
     */
    override fun onStart() {
        super.onStart()
        // A location passed in the intent is used instead of asking for the current one
        onStartDisposable = (locationExtra?.let { Maybe.just(Option.of(it)) } ?: LocationHelper.optionalLocation(this))
            .flatMap { optionLocation: Option<Location> ->
                loadPlaces(
                    optionLocation
                )
            }
            .flatMap { placesResponse: PlacesResponse ->
                toPlacesMaybe(placesResponse)
            }
            .flatMapCompletable { placesResponse: PlacesResponse ->
                showPlacesFrom(placesResponse)
            }
            .compose(
                DialogHelper.progressTransformer<Any>(
                    onStart = {
                        linearLayout.visibility = View.GONE
                        progressBar.visibility = View.VISIBLE
                    },
                    onEnd = {
                        linearLayout.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                    }
                )
            )
            .subscribe({ noOp() }, { error: Throwable? ->
                handleError(error)
            })
    }

    override fun onStop() {
        super.onStop()
        // Disposing cancels a request still in flight and the wait for the map, so no callback
        // touches views after the screen stops.
        onStartDisposable.dispose()
    }

    /**
     * An error from orErrorSingle leaves the chain and reaches handleError through the
     * subscribe error callback.
     */
    private fun toPlacesMaybe(placesResponse: PlacesResponse): Maybe<PlacesResponse> {
        // Single.toMaybe either emits or fails, so this step never completes empty.
        return placesResponse
            .orErrorSingle
            .toMaybe()
    }

    private fun showPlacesFrom(placesResponse: PlacesResponse): Completable {
        // A null places list becomes an empty one, giving an empty adapter and a map with no
        // camera move or marker.
        val places: List<PlaceDetailsResponse> = placesResponse.places?.toMutableList() ?: emptyList()
        return showPlaces(places)
    }

    /**
     * The adapter is installed at once, but the returned Completable finishes only after the map
     * is ready and configured.
     */
    private fun showPlaces(places: List<PlaceDetailsResponse>): Completable {
        val placeListAdapter = PlaceListAdapter(this, R.layout.placedetail_list_item, places)
        // i indexes the same list handed to the adapter; a row whose placeId is null ignores the
        // tap.
        placeListAdapter.setOnItemClickListener { view: View, i: Int ->
            selectedPosition = i
            val placeDetailsResponse: PlaceDetailsResponse = places[i]
            placeDetailsResponse.placeId?.let {
                gotoNextActivity(
                    view,
                    it,
                    placeDetailsResponse.googlePlaceId,
                    placeDetailsResponse.googlePlaceReferenceId,
                    itemsLocation
                )
            }
        }
        recyclerView.adapter = placeListAdapter
        // Single.create adapts the one-shot getMapAsync callback, which emits the map through
        // emitMap.
        return Single
            .create { singleEmitter: SingleEmitter<GoogleMap> ->
                supportMapFragment.getMapAsync { placesMap: GoogleMap ->
                    emitMap(
                        singleEmitter,
                        placesMap
                    )
                }
            }
            .flatMapCompletable { placesMap: GoogleMap ->
                drawPlaceMarkers(
                    places,
                    placesMap
                )
            }
    }

    /**
     * Forwarded unchanged to the detail and deals map screens; it is null when the launcher
     * supplied no location.
     */
    private val itemsLocation: Location?
        get() = intent.getParcelableExtra(KEY_LOCATION)

    /**
     * Defaults to false, so a missing extra selects the deal-id endpoint in loadPlaces.
     */
    private val isNavigatedFromRewardScreen: Boolean
        get() = intent.getBooleanExtra(KEY_NAVIGATED_FROM_REWARD_SCREEN, false)

    /**
     * A null throwable is replaced by UnknownError, so the dialog always has an error to show. The
     * callback given to errorDialogHandler finishes this activity.
     */
    private fun handleError(throwable: Throwable?) {
        val result: Option<Throwable> = Option.of(throwable ?: UnknownError())
        val showError = errorDialogHandler { finish() }
        result.orNull()?.let { showError(it) } ?: Option.none()
    }

    private fun noOp() {
    }

    private fun emitMap(
        singleEmitter: SingleEmitter<GoogleMap>,
        googleMap: GoogleMap
    ) {
        singleEmitter.onSuccess(googleMap)
    }

    private fun drawPlaceMarkers(
        places: List<PlaceDetailsResponse>,
        placesMap: GoogleMap
    ): Completable {
        // Completable.create defers configureMap until subscription, which happens only once the
        // map has been emitted.
        return Completable.create { completableEmitter: CompletableEmitter ->
            configureMap(
                placesMap,
                places,
                completableEmitter
            )
        }
    }

    private fun configureMap(
        placesMap: GoogleMap,
        places: List<PlaceDetailsResponse>,
        emitter: CompletableEmitter
    ) {
        // The map object survives across onStart runs, so clearing first keeps markers from an
        // earlier load from piling up.
        placesMap.clear()

        placesMap.uiSettings.setMapToolbarEnabled(false)
        // With gestures off, the map works as a still preview, and a tap opens the full deals map
        // instead of panning.
        placesMap.uiSettings.setAllGesturesEnabled(false)
        placesMap.setOnMapClickListener(GoogleMap.OnMapClickListener {
            gotoDealsMapActivity(
                places,
                headerValue,
                itemsLocation
            )
        })
        // Only the first place is centred and marked. Coordinates are parsed from strings, and a
        // null or unparsable value becomes 0.0. For example, latitude "40.7" with a null longitude
        // gives LatLng(40.7, 0.0).
        places.firstOrNull()?.let { placeDetailsResponse ->
            val placesLocation = LatLng(
                placeDetailsResponse.latitude?.toDoubleOrNull() ?: 0.0,
                placeDetailsResponse.longitude?.toDoubleOrNull() ?: 0.0
            )
            val cameraPosition = CameraPosition.Builder()
            cameraPosition.target(placesLocation)
            cameraPosition.zoom(18f)
            placesMap.moveCamera(
                CameraUpdateFactory.newCameraPosition(cameraPosition.build())
            )
            val markerOptions = MarkerOptions()
            markerOptions.position(placesLocation)
            placesMap.addMarker(markerOptions)
        }
        // Completion is signalled synchronously, including for an empty list.
        emitter.onComplete()
    }

    /**
     * When null, onStart falls back to LocationHelper.optionalLocation.
     */
    private val locationExtra: Location?
        get() = intent.getParcelableExtra(KEY_LOCATION)

    private fun gotoDealsMapActivity(
        placeList: List<PlaceDetailsResponse>,
        headerText: String?,
        location: Location?
    ) {
        // Copied into an ArrayList because DealsMapScreen.createIntent takes that type.
        val placeArrayList: ArrayList<PlaceDetailsResponse> = ArrayList(placeList)
        val intent = DealsMapScreen.createIntent(placeArrayList, headerText, location)
        startActivity(intent)
    }

    private fun gotoNextActivity(
        view: View,
        placeId: String,
        googlePlaceId: String,
        googlePlaceReferenceId: String,
        location: Location?
    ) {
        val intent =
            PlacesDetailScreen.newIntent(placeId, googlePlaceId, googlePlaceReferenceId, location)
        // Started through the clicked view's context, which belongs to this activity.
        view.context.startActivity(intent)
    }

    /**
     * Used only in the deal-id request body.
     */
    private val partnerRetailerName: String
        get() = intent.stringExtra(KEY_PARTNER_RETAILER_NAME).orEmpty()

    private fun loadPlaces(
        optionLocation: Option<Location>
    ): Maybe<PlacesResponse> {
        val location: Location? = optionLocation.orNull()
        // The reward body carries no partner name. Coordinates are sent as strings, or as nulls
        // when there is no location; for example, latitude 51.5 becomes "51.5".
        val placesRequest: Single<PlacesResponse> = if (isNavigatedFromRewardScreen) {
            val body = GetPlacesByRewardIdBody(
                dealId,
                location?.latitude?.toString(),
                location?.longitude?.toString()
            )
            placesService.getPlacesByRewardId(body)
        } else {
            val body = GetPlacesByDealIdBody(
                dealId,
                partnerRetailerName,
                location?.latitude?.toString(),
                location?.longitude?.toString()
            )
            placesService.getPlacesByDealId(body)
        }
        // connectivityTransformer wraps only the network request; the result is turned into a
        // Maybe to fit the onStart chain.
        return placesRequest.compose(connectivityTransformer())
            .toMaybe()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The superclass handles the result first, and then the same arguments are forwarded to
        // LocationHelper.
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Activity results are forwarded to LocationHelper after the superclass has handled them.
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * The keys are shared by createIntent and the intent-reading getters above, so renaming one
     * side breaks the other.
     */
    companion object {
        private const val KEY_DEAL_ID: String = "dealId"
        private const val KEY_HEADER_VALUE: String = "headerValue"
        private const val KEY_PARTNER_RETAILER_NAME: String = "PartnerRetailerName"
        private const val KEY_NAVIGATED_FROM_REWARD_SCREEN: String = "navigatedFromRewardScreen"
        private const val KEY_LOCATION = "location"

        /**
         * View's factory method
         *
         * @param dealId     - Deal's id
         * @param headerText - headerText to be sent  to next screen.
         * @return - Returns intent to launch [PlacesListScreen] built with the given config.
         */
        fun createIntent(
            dealId: String,
            placeList: ArrayList<String?>? = null,
            headerText: String? = null,
            isFromPlaceDetail: Boolean? = null,
            navigatedFromRewardScreen: Boolean? = null,
            partnerRetailerName: String? = null,
            location: Location? = null
        ): Intent {
            return Intent(AllPointRewardsApplication.instance, PlacesListScreen::class.java)
                .putExtra(KEY_DEAL_ID, dealId)
                .putExtra("isFromPlaceDetail", isFromPlaceDetail)
                .putExtra(KEY_HEADER_VALUE, headerText)
                .putExtra(KEY_NAVIGATED_FROM_REWARD_SCREEN, navigatedFromRewardScreen)
                .putExtra("placeList", placeList)
                .putExtra(KEY_PARTNER_RETAILER_NAME, partnerRetailerName)
                .putExtra(KEY_LOCATION, location)
        }
    }
}
