package app.shared.core.data.remote

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder
import com.evrovia.doublekwik.R

/** What a feedback post says about where it comes from: the app, the device, the member and where they are. */
object FeedbackRequestProvider {

    class FeedbackRequest(private val location: Location?) {
        private val app = AllPointRewardsApplication.instance

        fun getAppRetailerId(): String = app.getString(R.string.app_retailer_value)
        fun getAppVersion(): String? = AppConfig.appVersion()
        @SuppressLint("HardwareIds")
        fun getDeviceId(): String? = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        fun getLatitude(): String? = location?.latitude?.toString()
        fun getLongitude(): String? = location?.longitude?.toString()
        fun getLoginId(): String? = LoginIdHolder.getData()?.getLoginId()
        /** The search radius is not known here: none. */
        fun getMiles(): String? = null
        fun getModelNumber(): String = Build.MODEL
        fun getOSVersion(): String = Build.VERSION.RELEASE
        fun getOsType(): String = "Android"
    }

    /** The request, with the device's last known position when the app may read it. */
    fun create(): FeedbackRequest = FeedbackRequest(lastKnownLocation())

    private fun lastKnownLocation(): Location? = try {
        val manager = AllPointRewardsApplication.instance.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (e: SecurityException) {
        null
    }
}
