/*
 * Shows the user's notification preferences as toggle rows, loading them from ConsumerService each
 * time the screen starts and writing them back when it stops. onStart runs the fetch after
 * pendingSave, so a save begun in the previous onStop finishes or fails before fresh values are
 * read. populateSettings keeps the fetched list in settings, and each toggle flips isActive on the
 * matching element in place. onStop sends that same list back only when the sync feature flag is
 * on. The fetch is disposed in onStop, but the save subscription is not, so the save can finish
 * after the screen is gone.
 */
package com.evrovia.allpointsrewards.view.notificationSettingsActivity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelHelper
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelTracker
import com.evrovia.allpointsrewards.model.v1Service.ConsumerService
import com.evrovia.allpointsrewards.model.v1Service.NotificationSetting
import com.evrovia.allpointsrewards.model.v1Service.NotificationType
import com.evrovia.allpointsrewards.model.v1Service.findStatus
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.GuidHolder
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.settingsScreen.AnnotatedTextItem
import com.evrovia.allpointsrewards.view.settingsScreen.DividerItem
import com.evrovia.allpointsrewards.view.settingsScreen.SettingsAdapter
import com.evrovia.allpointsrewards.view.settingsScreen.ToggleItem
import com.evrovia.doublekwik.R
import shared.mobile.core.ui.errorDialog
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.orNull
import shared.common.core.data.errors.UnknownError
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationMixin
import common.kit.base.platform.session.FeatureFlags
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The activity hosts the toolbar, location and connectivity mixins through these three interfaces.
 * Each mixin field is lateinit and set in onCreate, so nothing may read them earlier.
 */
class NotificationSettingsActivity : AppCompatActivity(),
    ToolbarHost,
    LocationAware,
    ConnectivityHost {

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var locationMixin: LocationMixin
    override lateinit var connectivityMixin: ConnectivityState

    private lateinit var settingsView: RecyclerView
    private lateinit var loadingBar: ProgressBar
    /**
     * Stays null until the first fetch succeeds, so a screen stopped before loading saves nothing.
     * The toggles edit its elements rather than replacing the list.
     */
    private var settings: List<NotificationSetting>? = null
    private lateinit var settingsService: ConsumerService
    /**
     * Kept only so onStop can dispose the fetch; a result that arrives after that is dropped.
     */
    private var settingsRequest: Disposable? = null
    /** The last save from onStop; the next fetch waits for it, so it cannot load the values it replaces. */
    private var pendingSave: Completable = Completable.complete()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // The service is built from the application's shared Retrofit instance, so it uses
        // whatever base URL and client that instance was set up with.
        settingsService = AllPointRewardsApplication.instance.retrofit
            .create(ConsumerService::class.java)

        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin {
            setTitle(getString(R.string.notifications))
        }
        locationMixin = LocationMixin(this)
        connectivityMixin = ConnectivityState(this)
        settingsView = findViewById(R.id.settings)
        loadingBar = findViewById(R.id.loadingSettings)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()

        // guid is null when GuidHolder holds no current value, and in that case it is passed to
        // the request unchanged.
        val guid = GuidHolder.current()?.guid

        // DialogHelper.progressTransformer shows loadingBar while the request runs and hides it
        // afterwards. Results are handled on the main thread because they touch views.
        settingsRequest = pendingSave.andThen(settingsService.getNotificationSettings(guid))
            .compose(connectivityTransformer())
            .compose(DialogHelper.progressTransformer({ loadingBar.visibility = View.VISIBLE }, { loadingBar.visibility = View.GONE }))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ populateSettings(it) }, { handleSettingsError(it) })
    }

    override fun onStop() {
        super.onStop()
        // When the flag is off, or no fetch has succeeded yet, pendingSave keeps its previous
        // value and nothing is sent.
        if (FeatureFlags.isSyncEnabled()) {
            settings?.let { settings ->
                val guid = GuidHolder.current()?.guid

                // cache() makes the PUT run only once, even though it is subscribed twice: once
                // below, and again by the next onStart through pendingSave.
                val save = settingsService.putNotificationSettings(guid, settings)
                    .compose(connectivityTransformer())
                    .observeOn(AndroidSchedulers.mainThread())
                    .cache()
                // Errors are swallowed here so that a failed save does not stop the next fetch.
                // The failure is still reported through onSaveError.
                pendingSave = save.ignoreElement().onErrorComplete()
                save.subscribe({ trackProfileUpdate(it) }, { onSaveError(it) })
            }
        }

        // Only the fetch is disposed here; the save keeps running after the activity stops.
        settingsRequest?.dispose()
    }

    private fun populateSettings(settings: List<NotificationSetting>) {
        // The list is stored before the rows are built, so the toggle callbacks below change the
        // same objects that onStop later sends.
        this@NotificationSettingsActivity.settings = settings

        // Rows are read with findStatus by NotificationType but written by matching symbol against
        // NotificationTitle labels. For example, the email toggle sets isActive on the element
        // whose symbol is "Email". If no symbol matches, find returns null and the change is
        // dropped.
        val items = interleave(
            listOf(
                listOf(
                    ToggleItem(
                        getString(R.string.push_notifications),
                        getString(R.string.notifications_sub_text),
                        settings.findStatus(NotificationType.NOTIFICATIONS)
                    ) { _, checked ->
                        this@NotificationSettingsActivity.settings?.find { it.symbol == NotificationTitle.Notification.label }?.isActive = checked
                    },
                    ToggleItem(
                        getString(R.string.email),
                        getString(R.string.email_sub_text),
                        settings.findStatus(NotificationType.EMAIL)
                    ) { _, checked ->
                        this@NotificationSettingsActivity.settings?.find { it.symbol == NotificationTitle.Email.label }?.isActive = checked
                    },
                    ToggleItem(
                        getString(R.string.text_message),
                        getString(R.string.text_message_sub_text),
                        settings.findStatus(NotificationType.TEXT_MESSAGE)
                    ) { _, checked ->
                        this@NotificationSettingsActivity.settings?.find { it.symbol == NotificationTitle.TextMessage.label }?.isActive = checked
                    }
                ),

                ApiClient.formatText(getText(R.string.notification_terms_and_conditions), { null }).let { terms ->
                    // The terms row is left out when the text is empty
                    if (terms.isEmpty()) emptyList() else listOf(AnnotatedTextItem(terms))
                }
            ).flatten(),
            DividerItem()
        )

        // A new adapter replaces the old one on every successful fetch, so each onStart rebuilds
        // all the rows.
        settingsView.adapter = SettingsAdapter(this@NotificationSettingsActivity, items)
    }

    /**
     * A null throwable is replaced with UnknownError, and the dialog is built with a callback that
     * finishes the activity.
     */
    private fun handleSettingsError(throwable: Throwable?) {
        val error = Option.of(throwable ?: UnknownError())
        val showError = errorDialog { finish() }
        error.orNull()?.let(showError) ?: Option.none()
    }

    private fun onSaveError(throwable: Throwable?) {
        // The changes were not saved; the screen may be gone already, so a toast tells the user.
        Toast.makeText(applicationContext, R.string.something_went_wrong_message, Toast.LENGTH_LONG).show()
    }

    /**
     * The guid emitted by a successful save is not used; the update is tracked and then flushed at
     * once.
     */
    private fun trackProfileUpdate(guid: String) {
        MixpanelTracker.ProfileUpdate.track()
        MixpanelHelper.flush()
    }

    companion object {
        /**
         * The intent uses the application instance as its context.
         */
        fun createIntent(): Intent {
            return Intent(AllPointRewardsApplication.instance, NotificationSettingsActivity::class.java)
        }
    }
}
