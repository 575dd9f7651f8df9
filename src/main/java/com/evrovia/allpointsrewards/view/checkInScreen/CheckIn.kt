package com.evrovia.allpointsrewards.view.checkInScreen

import android.app.Activity
import android.location.Location
import androidx.appcompat.app.AlertDialog
import com.evrovia.allpointsrewards.model.CheckInBody
import com.evrovia.allpointsrewards.model.CheckInPlaceResponse
import com.evrovia.allpointsrewards.model.CheckInService
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.doublekwik.R
import com.google.android.gms.maps.model.LatLng
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Locale

private const val METERS_PER_MILE = 1609.344

/**
 * Asks the server whether the user, at [location], may check in at [placeId] (at [place]): it
 * fails with the server's message when they are too far from it or have already checked in there
 * today. The distance the app measures to the place goes with the request.
 */
fun validateCheckInLocation(service: CheckInService, placeId: String, place: LatLng, location: Location): Single<CheckInPlaceResponse> {
    val meters = FloatArray(1)
    Location.distanceBetween(location.latitude, location.longitude, place.latitude, place.longitude, meters)
    val miles = String.format(Locale.US, "%.2f", meters[0] / METERS_PER_MILE)
    return service.validateCheckInLocation(checkInBody(placeId, location, miles))
        .subscribeOn(Schedulers.io())
        .flatMap { it.orErrorSingle }
}

/** Checks the user in at [placeId] from [location]; the answer says what it earned. */
fun checkIn(service: CheckInService, placeId: String, location: Location): Single<CheckInPlaceResponse> =
    service.checkInPlace(checkInBody(placeId, location, null))
        .subscribeOn(Schedulers.io())
        .flatMap { it.orErrorSingle }

private fun checkInBody(placeId: String, location: Location, miles: String?) = CheckInBody(
    placeId,
    location.latitude.toString(),
    location.longitude.toString(),
    location.accuracy.toString(),
    miles
)

/** Tells the user how the check-in went; [onDone] runs when they close the message. */
fun Activity.handleCheckInResponse(response: CheckInPlaceResponse, onDone: () -> Unit) {
    AlertDialog.Builder(this)
        .setTitle(getString(R.string.checked_in))
        .setMessage(response.message ?: getString(R.string.checked_in_message, response.placeName ?: ""))
        .setPositiveButton(R.string.ok, null)
        .setOnDismissListener { onDone() }
        .show()
}
