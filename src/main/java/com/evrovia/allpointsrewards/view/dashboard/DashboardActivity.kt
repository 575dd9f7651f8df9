/*
 * Shows a dashboard list that is fed by a location result stream held in a DashboardConfiguration,
 * and switches between a loading overlay, an error panel with a retry button, and the list itself.
 * onCreate builds the mixins and views, reuses the configuration from getRetainedConfiguration
 * when there is one, and subscribes to its results until onDestroy. Each onStart asks for a reload
 * through reloadRequests, except once after a reuse, and subscribes to an app launch check and to
 * location services changes. onStop clears those subscriptions. When the launch check fails, two
 * mappers walk the error's cause chain and show at most one insecure-connection dialog.
 */
package com.evrovia.allpointsrewards.view.dashboard

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.core.geofence.receivers.IntentFilterBroadcastReceiver
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelHelper
import com.evrovia.allpointsrewards.model.AppLaunchService
import com.evrovia.allpointsrewards.model.SplashScreen
import com.evrovia.allpointsrewards.model.getAppLaunchSingle
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.ListItem
import com.evrovia.allpointsrewards.view.UniversalListAdapter
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.dashboard.state.Result
import com.evrovia.allpointsrewards.view.launcher.ActivityHelpers
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.NavigationMixin
import com.evrovia.allpointsrewards.view.launcher.SearchToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.messages.NotificationsToolbarHelper
import com.evrovia.allpointsrewards.view.messages.NotificationsToolbarHost
import com.evrovia.allpointsrewards.view.messages.NotificationsToolbarState
import com.evrovia.allpointsrewards.view.mobilePay.MobilePayToolbarHost
import com.evrovia.allpointsrewards.view.mobilePay.MobilePayToolbarMixin
import com.evrovia.allpointsrewards.view.mobilePay.MobilePayDialogs
import com.evrovia.doublekwik.R

import shared.common.lib.android.checks.startup.StartupCheck
import shared.common.core.data.errors.UnknownError
import shared.common.lib.android.errors.reporting.ErrorReporting
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationMixin
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.setup.SetupTask
import shared.common.lib.functions.Callbacks
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.orNull

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.security.cert.CertPathValidatorException

import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Meets each host interface by exposing the lateinit mixin and state objects below. All of them
 * are assigned in onCreate, so reading one before onCreate throws.
 */
class DashboardActivity : BaseActivity()
        , ToolbarHost
        , SearchToolbarHost
        , MobilePayToolbarHost
        , LocationAware
        , ConnectivityHost
        , NotificationsToolbarHost {

    companion object {
        /**
         * The intent uses the application instance as its context, so it can be built without an
         * activity.
         */
        fun createIntent(): Intent = Intent(
                AllPointRewardsApplication.instance,
                DashboardActivity::class.java
        )
    }

    override lateinit var toolbarMixin: ToolbarMixin

    override lateinit var navigationMixin: NavigationMixin

    override lateinit var mobilePayToolbarMixin: MobilePayToolbarMixin
    override lateinit var notificationsToolbarMixin: NotificationsToolbarState
    override lateinit var locationMixin: LocationMixin
    override lateinit var connectivityMixin: ConnectivityState

    // The configuration can outlive this activity when it is retained. It carries reloadRequests
    // and locationResultStream, and its dependencies are set in onCreate and cleared in onDestroy.
    override lateinit var dashboardConfiguration: DashboardConfiguration
        private set

    private lateinit var appLaunchService: AppLaunchService
    private lateinit var universalAdapter: UniversalListAdapter
    // This subscription lives from onCreate to onDestroy. onStartDisposable lives from onStart to
    // onStop.
    private lateinit var onCreateDisposable: Disposable
    private lateinit var onStartDisposable: CompositeDisposable

    private lateinit var loadingLayout: FrameLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var retryButton: Button

    // Set when a retained configuration is reused, so the next onStart skips one refresh
    private var configurationReused: Boolean = false

    // The result is forwarded to LocationHelper after super has handled it.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    // ActivityHelpers gets the back press first, then ApiClient with the fragment manager. The
    // default behaviour runs only if both return false.
    override fun onBackPressed() {
        if (!ActivityHelpers.onBackPressed(this)) {
            if (!ApiClient.onBackPressed(supportFragmentManager)) {
                super.onBackPressed()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ActivityHelpers.onConfigurationChanged(this, newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dashboard_activity_layout)

        toolbarMixin = ToolbarMixin(this)
        navigationMixin = NavigationMixin(this, R.id.nav_home)

        mobilePayToolbarMixin = MobilePayToolbarMixin(this)
        notificationsToolbarMixin = NotificationsToolbarState(this)
        locationMixin = LocationMixin(this)
        connectivityMixin = ConnectivityState(this)

        // It is created once and reused across start and stop cycles, because onStop calls clear
        // rather than dispose, which leaves a CompositeDisposable usable.
        onStartDisposable = CompositeDisposable()

        onCreateToolbarMixin {
            setTitle(getString(R.string.home))
        }

        ActivityHelpers.setStatusBarColor(this)

        // The !! makes a layout without this id fail right away, not at the first later use.
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)!!
        universalAdapter = UniversalListAdapter()
        recyclerView.adapter = universalAdapter

        loadingLayout = findViewById<FrameLayout>(R.id.loading_layout)!!
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
        errorLayout = findViewById<LinearLayout>(R.id.error_layout)!!
        retryButton = findViewById<Button>(R.id.retry_button)!!
        // This tints the indeterminate spinner with the primary colour through a MULTIPLY colour
        // filter.
        progressBar.indeterminateDrawable.setColorFilter(
            ContextCompat.getColor(this, R.color.primary),
            PorterDuff.Mode.MULTIPLY
        )

        // Retry asks for a reload through the same reloadRequests trigger used by onStart and by
        // the location services changes.
        retryButton.setOnClickListener {
            dashboardConfiguration.reloadRequests.onNext(Unit)
        }

        recyclerView.adapter = universalAdapter

        ErrorReporting.log(this, "Sidebar_Object")

        appLaunchService = AllPointRewardsApplication.instance
            .retrofit
            .create(AppLaunchService::class.java)

        // Logos are preloaded only when AppConfig.isLocal is true. The qkaid logo is preloaded
        // only when getLogoQkaid returns non-null.
        if (AppConfig.isLocal) {
            val logo = ApiClient.imageUrl(AppConfig.getLogo())
            GlideApp.with(this)
                .load(logo)
                .preload()

            val qkaid = AppConfig.getLogoQkaid()
            if (qkaid != null) {
                val qkaidLogo = ApiClient.imageUrl(qkaid)
                GlideApp.with(this)
                    .load(qkaidLogo)
                    .preload()
            }
        }

        // A retained configuration is reused and configurationReused is set; otherwise a new one
        // is made. In both cases apply sets this activity as the dependency, replacing the one
        // from the previous instance after a configuration change.
        dashboardConfiguration = (getRetainedConfiguration()?.also { configurationReused = true }
            ?: DashboardConfiguration()).apply {
            setDependency(this@DashboardActivity)
            setConnectivityDependency(this@DashboardActivity)
        }

        // Results are observed on the main thread because onLocationResult touches views. An error
        // goes to logError and, by Rx rules, ends the subscription, so no later results reach this
        // instance.
        onCreateDisposable = dashboardConfiguration.locationResultStream
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onLocationResult(it) }, ::logError)

        // This runs at the end of every onCreate, including when the activity is recreated.
        SetupTask().run()
    }

    // Loading empties the list and shows the spinner overlay. Error keeps the overlay but swaps
    // the spinner for the retry panel. Loaded hides the overlay. For example, Loading then Loaded
    // with three items shows a spinner and then three rows.
    private fun onLocationResult(value: Result<List<ListItem>>) {
        when (value) {
            Result.Loading -> {
                progressBar.visibility = View.VISIBLE
                errorLayout.visibility = View.INVISIBLE
                loadingLayout.visibility = View.VISIBLE
                universalAdapter.setItems(emptyList())
            }
            Result.Error -> {
                progressBar.visibility = View.INVISIBLE
                errorLayout.visibility = View.VISIBLE
                loadingLayout.visibility = View.VISIBLE
            }
            is Result.Loaded -> {
                loadingLayout.visibility = View.GONE
                universalAdapter.setItems(value.data)
            }
        }
    }

    private fun logError(throwable: Throwable) {
        ApiClient.logError(throwable)
    }

    // The menu always counts as created. MobilePayDialogs adds its items before
    // NotificationsToolbarHelper.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        MobilePayDialogs.onCreateOptionsMenu(this, menu)
        NotificationsToolbarHelper.onCreateOptionsMenu(this, menu)
        return true
    }

    // The configuration is cleared only when the activity is finishing, since otherwise it may be
    // retained for the next instance. Its dependencies are always reset to null so it does not
    // keep pointing at this destroyed activity.
    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            dashboardConfiguration.clear()
        }

        dashboardConfiguration.setDependency(null)
        dashboardConfiguration.setConnectivityDependency(null)

        onCreateDisposable.dispose()
        MixpanelHelper.flush()
    }

    // The or chain stops at the first handler that returns true. The order is MobilePayDialogs,
    // then ActivityHelpers, then the default.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return MobilePayDialogs.onOptionsItemSelected(this, item)
                || onOptionsItemSelectedSuperClass(item)
    }

    private fun onOptionsItemSelectedSuperClass(item: MenuItem) =
        ActivityHelpers.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item)

    // Each lifecycle call is forwarded to ActivityHelpers before MobilePayDialogs, the same as in
    // onResume.
    override fun onPause() {
        super.onPause()
        ActivityHelpers.onPause(this)
        MobilePayDialogs.onPause(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        ActivityHelpers.onPostCreate(this)
    }

    // The permission results go to LocationHelper after super, matching onActivityResult.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        ActivityHelpers.onResume(this)
        MobilePayDialogs.onResume(this)
    }

    // The service checks and StartupCheck run before the reload request, and the subscriptions
    // added below are all cleared in onStop.
    override fun onStart() {
        super.onStart()

        ActivityHelpers.checkLocationService(this)
        NotificationsToolbarHelper.checkNotificationsService(this)

        StartupCheck.run(this)
        // The flag is consumed once. Later starts of the same instance emit on reloadRequests again
        // to request a fresh load.
        if (configurationReused) {
            configurationReused = false
        } else {
            dashboardConfiguration.reloadRequests.onNext(Unit)
        }

        // A successful app launch response goes to showQuitDialog, and any failure goes to
        // handleSslError. Adding it to onStartDisposable cancels it on onStop.
        onStartDisposable.add(getAppLaunchSingle(this, appLaunchService)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { showQuitDialog(it) },
                { handleSslError(it) }
            )
        )

        // startWith(false) gives the subscriber a first value that does not trigger a reload.
        // After that, each broadcast switches to the enabled stream, and every emission from it is
        // mapped to true.
        val locationServicesFilter = IntentFilterBroadcastReceiver.locationServicesStream
            .flatMap { LocationHelper.locationServicesEnabledStream(this) }
            .map { true }
            .startWith(false)

        onStartDisposable.add(locationServicesFilter
            .subscribe { success -> onLocationServicesChanged(success) }
        )
    }

    // Only true requests a reload, so the initial false from startWith is ignored.
    private fun onLocationServicesChanged(success: Boolean) {
        if (success) {
            dashboardConfiguration.reloadRequests.onNext(Unit)
        }
    }

    // Nothing happens unless quitApp is set. The dialog cannot be cancelled; its OK button opens
    // the market URL and then finishes this activity.
    private fun showQuitDialog(splashScreen: SplashScreen) {
        if (splashScreen.quitApp) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(splashScreen.messageToUser)
            builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_url))))
                finish()
            }
            builder.setCancelable(false)
            builder.show()
        }
    }

    // A null error becomes UnknownError so the mappers always get a throwable. The cert
    // path check runs only when the SSL mapper returned the error, meaning it showed no dialog, so
    // at most one insecure dialog appears. The final result is discarded.
    private fun handleSslError(error: Throwable?) {
        val sslChainError = Option.of(error ?: UnknownError())
            .orNull()
            ?.let { SslErrorMapper(this, Callbacks.noOp).invoke(it) }
            ?: Option.empty()
        sslChainError.orNull()
            ?.let { CertPathErrorMapper(this, Callbacks.noOp).invoke(it) }
            ?: Option.empty<Throwable>()
    }

    // Walks the cause chain from the given error, stopping on null or on a throwable whose cause
    // is itself. For example, an IOException wrapping an SSLPeerUnverifiedException matches on the
    // second step: it logs, shows the dialog and returns empty. With no match it returns
    // Option.of(error), the original error.
    private class SslErrorMapper(
        private val activity: Activity,
        private val onDismiss: () -> Unit
    ) {
        fun invoke(error: Throwable): Option<Throwable> {
            var cause: Throwable? = error

            while (cause != null && cause != cause.cause) {
                if (cause is SSLPeerUnverifiedException) {
                    ApiClient.logError(cause)
                    val message = activity.getString(R.string.insecure_connection_description)
                    SslErrorDialog.showInsecureDialog(activity, message, onDismiss)
                    cause.printStackTrace()
                    return Option.empty()
                }
                cause = cause.cause
            }

            return Option.of(error)
        }
    }

    // The positive button opens the market link through SslMarketClickListener, and the negative
    // button only closes the dialog. onDismiss is passed to DialogHelper, which shows the dialog.
    private object SslErrorDialog {
        fun showInsecureDialog(activity: Activity, message: String, onDismiss: () -> Unit) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.connection_insecure)
            builder.setMessage(message)
            builder.setPositiveButton(R.string.check_for_update, SslMarketClickListener(activity))
            builder.setNegativeButton(R.string.ok, null)
            DialogHelper.showWithOnDismissVolumeLevelHandling(builder, onDismiss)
        }
    }

    // Opens market_url with ACTION_VIEW. Unlike the quit dialog, it leaves this activity running.
    private class SslMarketClickListener(
        private val activity: Activity
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, id: Int) {
            val marketIntent = Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.market_url))
            )
            activity.startActivity(marketIntent)
        }
    }

    // Uses the same cause chain walk as SslErrorMapper but matches CertPathValidatorException. In
    // handleSslError it only sees errors whose chain had no SSLPeerUnverifiedException.
    private class CertPathErrorMapper(
        private val activity: Activity,
        private val onDismiss: () -> Unit
    ) {
        fun invoke(error: Throwable): Option<Throwable> {
            var cause: Throwable? = error

            while (cause != null && cause != cause.cause) {
                if (cause is CertPathValidatorException) {
                    ApiClient.logError(cause)
                    val message = activity.getString(R.string.insecure_connection_description)
                    CertPathErrorDialog.showInsecureDialog(activity, message, onDismiss)
                    cause.printStackTrace()
                    return Option.empty()
                }

                cause = cause.cause
            }

            return Option.of(error)
        }
    }

    // Builds the same title, message and buttons as SslErrorDialog, but the positive button uses
    // CertPathMarketClickListener.
    private object CertPathErrorDialog {
        fun showInsecureDialog(activity: Activity, message: String, onDismiss: () -> Unit) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.connection_insecure)
            builder.setMessage(message)
            builder.setPositiveButton(R.string.check_for_update, CertPathMarketClickListener(activity))
            builder.setNegativeButton(R.string.ok, null)
            DialogHelper.showWithOnDismissVolumeLevelHandling(builder, onDismiss)
        }
    }

    private class CertPathMarketClickListener(
        private val activity: Activity
    ) : DialogInterface.OnClickListener {
        /**
         * Opens the market URL without dismissing anything else or finishing the activity.
         */
        override fun onClick(dialog: DialogInterface?, id: Int) {
            val marketIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse(activity.getString(R.string.market_url))
            )
            activity.startActivity(marketIntent)
        }
    }

    // Clearing drops the app launch and location services subscriptions, so the next onStart does
    // not stack a second copy on top of them.
    override fun onStop() {
        super.onStop()

        ActivityHelpers.onStop(this)

        onStartDisposable.clear()
    }

    // The as? narrows whatever the superclass retained. null or any other type yields null, which
    // makes onCreate build a fresh configuration.
    override fun getRetainedConfiguration(): DashboardConfiguration? {
        return super.getRetainedConfiguration() as? DashboardConfiguration
    }
}
