/*
 * Hosts the V1 pay dialog and closes itself once that dialog goes away for good. newIntent builds
 * the dialog's arguments and carries them as the intent's extras; onCreate hands those extras back
 * to a new dialog. A fragment-lifecycle callback finishes the activity when the dialog is
 * destroyed outside a configuration change. The activity also exposes two ZiplineService clients
 * and passes location results on to its LocationMixin.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationMixin
import java.util.concurrent.TimeUnit

/**
 * Pay with the mobile-pay card at a pump or in a store: the PIN dialog over this screen does the
 * work, and this screen closes when it is done or cancelled.
 */
class PayActivity : BaseActivity(), ConnectivityHost, LocationAware {

    override val connectivityMixin by lazy { ConnectivityState(this) }
    override val locationMixin by lazy { LocationMixin(this) }

    val ziplineService: ZiplineService by lazy { AllPointRewardsApplication.instance.retrofit.create(ZiplineService::class.java) }

    /** Pump activation waits on the pump itself, so its calls may take up to a minute. */
    val ziplineService60SecondTimeout: ZiplineService by lazy {
        // Copies the app's Retrofit and OkHttp setup, changing only the read and write timeouts to
        // 60 seconds.
        val application = AllPointRewardsApplication.instance
        application.retrofit.newBuilder()
            .client(application.okHttpClient.newBuilder().readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build())
            .build()
            .create(ZiplineService::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a first start: after recreation the fragment manager restores the shown dialog
        // itself, so showing it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.registerFragmentLifecycleCallbacks(object : androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentDestroyed(fm: androidx.fragment.app.FragmentManager, f: androidx.fragment.app.Fragment) {
                    // isChangingConfigurations keeps the screen during a rotation, when the dialog
                    // is destroyed and recreated; any other destruction of the dialog closes the
                    // screen.
                    if (f is PayLoginDialogFragment && !isChangingConfigurations) finish()
                }
            }, false)
            // The intent's extras are the dialog's own arguments (see newIntent).
            PayLoginDialogFragment().apply { arguments = intent.extras }.show(supportFragmentManager, "payDialog")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        locationMixin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /** Where the user pays. */
        enum class Location { PUMP, STORE }

        /**
         * The fragment is built only to take its arguments bundle, so the extras' keys and types
         * are whatever PayLoginDialogFragment.newInstance writes.
         */
        fun newIntent(
            context: Context, location: Location, paymentCard: String?, pumpNumber: Int?, storeNumber: String?, storeCode: String?,
            storeLatitude: Double?, storeLongitude: Double?, email: String?, locationAccuracy: Float?
        ): Intent = Intent(context, PayActivity::class.java).putExtras(
            PayLoginDialogFragment.newInstance(location, paymentCard, pumpNumber, storeNumber, storeCode, storeLatitude, storeLongitude, email, locationAccuracy).requireArguments()
        )
    }
}
