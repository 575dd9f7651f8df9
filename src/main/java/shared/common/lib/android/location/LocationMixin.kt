package shared.common.lib.android.location

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.reactivex.Maybe

private val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
private const val REQUEST_PERMISSION = 0x4C0
private const val REQUEST_SETTINGS = 0x4C1
private const val FIX_TIMEOUT_SECONDS = 30L

/**
 * The location for one activity, from Android's LocationManager (GPS or network provider). It
 * asks for the location permission when it is missing. A denied permission, location services
 * off, or no fix in time give no location: the Maybes complete empty. The activity forwards its
 * permission and activity results here (through [LocationHelper]).
 */
class LocationMixin(private val activity: AppCompatActivity) {

    private val waitingForPermission = mutableListOf<(Boolean) -> Unit>()
    private val waitingForSettings = mutableListOf<(Boolean) -> Unit>()

    /** The last known location, else the first new fix. */
    fun location(): Maybe<Location> = permission().flatMap { activity.locationFix() }

    /** A new fix, at least as accurate as [accuracyMeters] when given, within [timeoutSeconds]. */
    fun freshLocation(accuracyMeters: Float? = null, timeoutSeconds: Long = FIX_TIMEOUT_SECONDS): Maybe<Location> =
        permission().flatMap { activity.locationFix(true, accuracyMeters, timeoutSeconds) }

    /**
     * Emits once the permission is held and a provider is on. With all providers off it opens the
     * location settings, and completes empty if they are still off when the user comes back.
     */
    fun enabled(): Maybe<Unit> = permission().flatMap {
        await({ activity.locationEnabled() }, waitingForSettings) {
            try {
                ActivityCompat.startActivityForResult(
                    activity, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_SETTINGS, null
                )
            } catch (e: ActivityNotFoundException) {
                answer(waitingForSettings, false)
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION) {
            answer(waitingForPermission, grantResults.any { it == PackageManager.PERMISSION_GRANTED } || hasPermission())
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The settings screen always answers "cancelled": what counts is whether a provider is on now.
        if (requestCode == REQUEST_SETTINGS) answer(waitingForSettings, activity.locationEnabled())
    }

    private fun hasPermission() =
        PERMISSIONS.any { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

    private fun permission(): Maybe<Unit> = await({ hasPermission() }, waitingForPermission) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_PERMISSION)
    }

    /** Emits at once when [ready]; else waits for the answer to [ask] (asked once for all waiting), empty on a no. */
    private fun await(ready: () -> Boolean, waiting: MutableList<(Boolean) -> Unit>, ask: () -> Unit): Maybe<Unit> =
        Maybe.create { emitter ->
            onMainThread {
                when {
                    emitter.isDisposed -> Unit
                    ready() -> emitter.onSuccess(Unit)
                    else -> {
                        val waiter: (Boolean) -> Unit = { yes -> if (yes) emitter.onSuccess(Unit) else emitter.onComplete() }
                        waiting += waiter
                        emitter.setCancellable { onMainThread { waiting -= waiter } }
                        if (waiting.size == 1) ask()
                    }
                }
            }
        }

    private fun answer(waiting: MutableList<(Boolean) -> Unit>, yes: Boolean) {
        val answered = waiting.toList()
        waiting.clear()
        answered.forEach { it(yes) }
    }
}

private fun Context.locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

private fun LocationManager.enabledProviders() =
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { isProviderEnabled(it) }

/** Whether the GPS or the network location provider is on. */
internal fun Context.locationEnabled(): Boolean = locationManager().enabledProviders().isNotEmpty()

/**
 * The newest last known location, else the first new fix from an enabled provider (only a new
 * one when [fresh], no less accurate than [accuracyMeters] when given). Empty when the
 * providers are off, the permission is missing, or no fix comes within [timeoutSeconds].
 */
internal fun Context.locationFix(
    fresh: Boolean = false,
    accuracyMeters: Float? = null,
    timeoutSeconds: Long = FIX_TIMEOUT_SECONDS
): Maybe<Location> = Maybe.create { emitter ->
    onMainThread {
        if (emitter.isDisposed) return@onMainThread
        val manager = locationManager()
        val providers = manager.enabledProviders()
        try {
            val known = if (fresh || providers.isEmpty()) null
            else manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            when {
                providers.isEmpty() -> emitter.onComplete()
                known != null -> emitter.onSuccess(known)
                else -> {
                    val handler = Handler(Looper.getMainLooper())
                    val listener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            if (accuracyMeters == null || (location.hasAccuracy() && location.accuracy <= accuracyMeters)) {
                                emitter.onSuccess(location)
                            }
                        }

                        override fun onProviderEnabled(provider: String) {}
                        override fun onProviderDisabled(provider: String) {}
                        @Deprecated("Not called from API 29 on")
                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    }
                    emitter.setCancellable {
                        handler.removeCallbacksAndMessages(null)
                        manager.removeUpdates(listener)
                    }
                    handler.postDelayed({ emitter.onComplete() }, timeoutSeconds * 1000)
                    providers.forEach { manager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper()) }
                }
            }
        } catch (e: SecurityException) {
            emitter.onComplete()
        }
    }
}

private fun onMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}
