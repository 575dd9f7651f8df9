/*
 * Builds the settings screen as a RecyclerView list with one header and four action rows, and each
 * row opens another screen or a dialog. The layout is set first, then the toolbar and connectivity
 * mixins are made, then the toolbar title is set. Redeeming a code needs a session. Without one,
 * the row starts RegisterActivity, and onActivityResult opens the dialog only when
 * RegisterActivity.handleResult reports Registered.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.feedback.FeedbackActivity
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.notificationSettingsActivity.NotificationSettingsActivity
import com.evrovia.allpointsrewards.view.redeem.RedeemCodeDialog
import com.evrovia.allpointsrewards.view.registrationScreen.ProfileActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegistrationResult
import com.evrovia.doublekwik.R
import shared.base.core.app.session.UserSessionGuide

/** The settings list (drawer item "Settings"): the account's screens; those that need a session go through the registration gate. */
class SettingsActivity : AppCompatActivity(), ToolbarHost, ConnectivityHost {

    /**
     * Lateinit: it is assigned in onCreate, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var connectivityMixin: ConnectivityState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Both mixins are assigned before onCreateToolbarMixin runs, so the lateinit fields are
        // set by then.
        toolbarMixin = ToolbarMixin(this)
        connectivityMixin = ConnectivityState(this)
        onCreateToolbarMixin { setTitle(getString(R.string.settings)) }
        // The adapter gets the whole list once, and each row's lambda holds this activity to start
        // the next screen.
        findViewById<RecyclerView>(R.id.settings).adapter = SettingsAdapter(this, listOf(
            HeaderItem(getString(R.string.account)),
            ActionItem(getString(R.string.edit_profile)) { startActivity(ProfileActivity.createEditIntent()) },
            ActionItem(getString(R.string.notification_settings)) {
                // Unlike the profile row, this one wraps the target intent in
                // RegisterActivity.createIntentWithNext instead of starting
                // NotificationSettingsActivity directly.
                startActivity(RegisterActivity.createIntentWithNext(NotificationSettingsActivity.createIntent()))
            },
            ActionItem(getString(R.string.feedback)) { startActivity(FeedbackActivity.createIntent()) },
            // The dialog needs the user's guid: a logged-out user registers first, then it opens.
            ActionItem(getString(R.string.redeem_code)) { if (UserSessionGuide.hasToken()) showRedeem() else RegisterActivity.start(this) }
        ))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a Registered outcome opens the dialog, and any other outcome leaves the screen as
        // it is.
        RegisterActivity.handleResult(requestCode, resultCode, data) { if (it == RegistrationResult.Registered) showRedeem() }
    }

    /**
     * Each call shows a new dialog instance, added to the fragment manager under the tag
     * "redeem_code".
     */
    private fun showRedeem() = RedeemCodeDialog().show(supportFragmentManager, "redeem_code")
}
