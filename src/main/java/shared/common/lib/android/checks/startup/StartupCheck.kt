package shared.common.lib.android.checks.startup

import android.app.Activity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import shared.common.lib.android.errors.reporting.ErrorReporting

/** Checks at each start that the device has what the maps need (Google Play services), and notes it when not. */
object StartupCheck {
    fun run(activity: Activity) {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        if (status != ConnectionResult.SUCCESS) {
            ErrorReporting.log(activity, "Google Play services unavailable: $status")
        }
    }
}
