/*
 * Runs the check-in flow. On create, one Rx chain makes sure location is enabled and reads the
 * current position. It then loads nearby places and lists them, waits for the first tapped place,
 * validates it and submits a check-in, and shows the result. Mixins for the toolbar, location and
 * connectivity are built in onCreate before that chain starts. Every failure ends in
 * handleCheckInError, which either goes back, shows a no-places message or opens an error dialog.
 * The one subscription is held in compositeDisposable and cleared in onDestroy.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration

import com.google.android.gms.maps.model.LatLng
import com.evrovia.allpointsrewards.model.CheckInPlaceResponse
import com.evrovia.allpointsrewards.model.CheckInService
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.model.PlacesNearByBody
import com.evrovia.allpointsrewards.model.PlacesNearByResponse
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.connectivity.progressDialogTransformer
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity
import com.evrovia.doublekwik.R

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_check_in.*

import shared.mobile.core.ui.errorDialogHandler
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationMixin
import shared.common.lib.android.location.ensureLocationEnabled
import shared.common.lib.android.location.fetchCurrentLocation
import shared.common.lib.android.location.fetchLocation
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.orNull
import shared.mobile.core.util.optional.toOption

import retrofit2.Retrofit

class CheckInActivity : AppCompatActivity(), ToolbarHost, LocationAware, ConnectivityHost {
    lateinit var retrofit: Retrofit
    private lateinit var checkInService: CheckInService
    /**
     * Holds the check-in subscription so onDestroy can dispose it.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var locationMixin: LocationMixin
    /**
     * These three are assigned in onCreate before the check-in chain is subscribed, so the helper
     * calls in that chain find them set.
     */
    override lateinit var connectivityMixin: ConnectivityState

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes activity results to LocationHelper so location-related requests started by the
        // helpers are resolved.
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in)

        retrofit = AllPointRewardsApplication.instance.retrofit
        checkInService = retrofit.create(CheckInService::class.java)
        compositeDisposable = CompositeDisposable()
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin {
            setDisplayHomeAsUpEnabled(false)
            setTitle(getString(R.string.check_in))
        }
        locationMixin = LocationMixin(this)

        connectivityMixin = ConnectivityState(this)

        // If location enabling completes without a value, the chain fails with the cancel message.
        // The loading indicator is shown only while nearby places load. The final Single emits
        // only after a place has been chosen and checked in.
        val checkInDisposable = ensureLocationEnabled()
            .switchIfEmpty(Single.error(Exception("User Cancelled"))) // recognised as a cancellation by handleCheckInError
            .flatMap { requestLocation() }
            .flatMap { requestNearbyPlaces(checkInService, it) }
            .compose(DialogHelper.progressTransformer({ loadingPlaces.visibility = View.VISIBLE }, { loadingPlaces.visibility = View.GONE }))
            .flatMap { showNearbyPlaces(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showCheckInResult(it) }, ::handleCheckInError)
        compositeDisposable.add(checkInDisposable)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.checkin_menu, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops callbacks from touching views of a destroyed activity.
        compositeDisposable.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_cancel -> {
            // Cancel is treated exactly like the back button.
            onBackPressed()
            true
        }
        else -> false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    private fun requestLocation() = fetchCurrentLocation()

    /**
     * The response wrapper is turned into either its value or an error by orErrorSingle, so
     * server-side failures also reach handleCheckInError.
     */
    private fun requestNearbyPlaces(checkInService: CheckInService, location: Location): Single<PlacesNearByResponse> = checkInService
        .placesNearBy(placesNearByBody(location))
        .compose(connectivityTransformer())
        .flatMap { placesNearBy -> placesNearBy.orErrorSingle }

    /**
     * All three values are sent as strings, e.g. latitude 40.5 becomes "40.5"; accuracy is the
     * Android fix accuracy in meters.
     */
    private fun placesNearByBody(location: Location) = PlacesNearByBody(
        location.latitude.toString(),
        location.longitude.toString(),
        location.accuracy.toString()
    )

    private fun showNearbyPlaces(response: PlacesNearByResponse) = run {
        places.setHasFixedSize(true)
        places.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // The list is a header row followed by one row per non-null place; a null places list
        // gives only the header.
        places.adapter = CheckInAdapter(
            this,
            listOf(SectionHeader(getString(R.string.choose_check_in_location)),
                *(response.places
                    ?.filterNotNull()
                    ?.map { PlaceMapper(it) }
                    ?.toTypedArray() ?: emptyArray())
            )
        )

        // Every click starts selectPlace, but only the first completed check-in is taken, and it
        // becomes the value returned to the onCreate chain.
        Observable.wrap((places.adapter as CheckInAdapter).placeClicks()
            .flatMapSingle { selectPlace(it) })
            .take(1)
            .singleOrError()
    }

    /**
     * A fresh location is read at tap time, and a processing dialog shows while validation and
     * submission run.
     */
    private fun selectPlace(placeItem: PlaceItem) = fetchLocation()
        .flatMap { checkInAtPlace(placeItem, it) }
        .compose(progressDialogTransformer(getString(R.string.processing_with_ellipsis)))
        .firstOrError()

    /**
     * A missing placeId becomes "", and coordinates that are missing or unparseable become 0.0,
     * e.g. latitude "abc" gives 0.0. Submission runs only after validation succeeds, using the
     * same location.
     */
    private fun checkInAtPlace(placeItem: PlaceItem, location: Location) = validateCheckInLocation(
            checkInService,
            placeItem.placeId ?: "",
            LatLng(
                placeItem.latitude?.toDoubleOrNull() ?: 0.0,
                placeItem.longitude?.toDoubleOrNull() ?: 0.0
            ),
            location
        )
        .flatMap { submitCheckIn(placeItem, location) }
        .toObservable()

    private fun submitCheckIn(
        placeItem: PlaceItem,
        location: Location
    ) = checkIn(
        checkInService,
        placeItem.placeId ?: "",
        location
    )

    private fun handleCheckInError(error: Throwable) {
        // The first stage consumes the cancel error by going back. Any other error is passed on as
        // an Option.
        val afterCancel = error.toOption().orNull()?.let {
            if (it.message == "User Cancelled") {
                onBackPressed()
                Option.none()
            } else {
                error.toOption()
            }
        } ?: Option.none()
        // ERR-001 means there are no places to show
        val afterNoPlaces = afterCancel.orNull()?.let {
            // This case shows the server's message inline instead of a dialog and stops further
            // handling.
            if (it is ConnectivityException && it.code == "ERR-001") {
                noPlacesMessage.visibility = View.VISIBLE
                noPlacesMessage.text = it.message
                Option.none()
            } else {
                error.toOption()
            }
        } ?: Option.none()
        // Any error still left opens a dialog whose negative button leaves the screen.
        val showError = errorDialogHandler(onNegative = { onBackPressed() })
        afterNoPlaces.orNull()?.let(showError) ?: Option.none()
    }

    /**
     * The back action is passed to the response handler.
     */
    private fun showCheckInResult(response: CheckInPlaceResponse) = handleCheckInResponse(response, ::onBackPressed)

    companion object {
        // Uses the application instance as context, so any caller can build this intent without an
        // activity.
        fun createIntent(): Intent = RegisterActivity.createIntentWithNext(
            Intent(AllPointRewardsApplication.instance, CheckInActivity::class.java)
        )
    }
}
