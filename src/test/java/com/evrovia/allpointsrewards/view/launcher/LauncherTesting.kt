package com.evrovia.allpointsrewards.view.launcher

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.testing.waitUntil
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.robolectric.Shadows.shadowOf

/** The device is in the Chicago Loop (or at [latitude], [longitude]), with the location permission. */
fun placeDevice(latitude: Double = 41.8819, longitude: Double = -87.6278): Location {
    val app = AllPointRewardsApplication.instance
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    return location
}

/** Ada (of the server's data) is logged in. */
fun logIn() = LoginCredentials.save(
    LoginCredentials(LoginIdHolder("1001"), GuidHolder("g"), EmailHolder("ada@example.com"), PasswordHolder("Secret123!"))
)

/** The rows a RecyclerView shows, laid out so that they can be read and clicked. */
fun RecyclerView.rows(): List<android.view.View> {
    measure(0, 0)
    layout(0, 0, 1080, 4000)
    return (0 until childCount).map { getChildAt(it) }
}

/** The map this fragment calls back with (the maps stand-in's, which keeps what the app sets on it). */
fun SupportMapFragment.map(): GoogleMap {
    var map: GoogleMap? = null
    getMapAsync { map = it }
    waitUntil { map != null }
    return map!!
}
