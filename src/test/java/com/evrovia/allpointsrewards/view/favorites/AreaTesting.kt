package com.evrovia.allpointsrewards.view.favorites

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.EmailHolder
import com.evrovia.allpointsrewards.view.launcher.GuidHolder
import com.evrovia.allpointsrewards.view.launcher.LoginCredentials
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder
import com.evrovia.allpointsrewards.view.launcher.PasswordHolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

// What the favorites area's tests share: the user of the server's data logged in, the network up,
// and the device at a place.

private val app get() = AllPointRewardsApplication.instance

fun logInAda() = LoginCredentials.save(
    LoginCredentials(LoginIdHolder("1001"), GuidHolder("5f0c2a44-7d1e-4b8e-9a61-1c2d3e4f5a60"), EmailHolder("ada@example.com"), PasswordHolder("Secret123!"))
)

fun goOnline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
)

private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
    this.latitude = latitude
    this.longitude = longitude
    accuracy = 5f
    time = System.currentTimeMillis()
}

/** Location allowed and on, with the device last seen at [latitude], [longitude]. */
fun deviceAt(latitude: Double, longitude: Double) {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(latitude, longitude))
}

/** A new fix from the GPS, for those waiting for one. */
fun gpsReports(latitude: Double, longitude: Double) = shadowOf(locationManager).simulateLocation(fix(latitude, longitude))

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun Dialog.message(): String? = findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Lays the list out on a phone-sized screen, so its rows exist. */
fun RecyclerView.layOut() {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

/** Every text shown in [view] and the views in it. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
