/*
 * Tests which screens the settings rows open, logged out and logged in. openSettings starts home,
 * picks the drawer's Settings item and builds SettingsActivity from the intent home started.
 * tapRow lays out the list and clicks the row whose text matches a string resource. Rows that need
 * an account go through RegisterActivity; redeeming a code opens a DialogFragment tagged
 * "redeem_code", either after the gate's result or at once when logged in.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.deviceAt
import com.evrovia.allpointsrewards.testing.startHome
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.feedback.FeedbackActivity
import com.evrovia.allpointsrewards.view.launcher.EmailHolder
import com.evrovia.allpointsrewards.view.launcher.GuidHolder
import com.evrovia.allpointsrewards.view.launcher.LoginCredentials
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder
import com.evrovia.allpointsrewards.view.launcher.PasswordHolder
import com.evrovia.allpointsrewards.view.notificationSettingsActivity.NotificationSettingsActivity
import com.evrovia.allpointsrewards.view.registrationScreen.ProfileActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegistrationResult
import com.evrovia.doublekwik.R
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @get:Rule
    val serverRule = ServerRule()

    /** Home's drawer item "Settings" and the screen it opens. */
    private fun openSettings(): SettingsActivity {
        deviceAt(41.8851, -87.6201)
        val home = startHome()
        // Runs the drawer item's selection as a tap on it would.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        val intent = shadowOf(home).nextStartedActivity
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun SettingsActivity.tapRow(title: Int) {
        val list = findViewById<RecyclerView>(R.id.settings)
        // Without a layout the list has no children; rows laid out beyond its 1920-pixel height
        // would not be found, and first then throws.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text)?.text == getString(title) }
            .findViewById<View>(R.id.container).performClick()
    }

    /** The screen that [intent] opens; a registration gate is unwrapped to its next screen. */
    private fun screenOf(intent: Intent): String? =
        (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: intent).component?.className

    @Test
    fun settingsRowsOpenTheirScreensThroughTheGateWhenLoggedOut() {
        val settings = openSettings()
        for ((row, screen) in listOf(
            R.string.edit_profile to ProfileActivity::class.java,
            R.string.notification_settings to NotificationSettingsActivity::class.java
        )) {
            settings.tapRow(row)
            val intent = shadowOf(settings).nextStartedActivity
            // Each of these rows starts the registration gate, which wraps the row's own screen.
            assertEquals(RegisterActivity::class.java.name, intent.component!!.className)
            assertEquals(screen.name, screenOf(intent))
        }
        // Feedback opens directly, with no gate.
        settings.tapRow(R.string.feedback)
        assertEquals(FeedbackActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        // Redeem asks the user to register first, then opens the dialog.
        settings.tapRow(R.string.redeem_code)
        // Redeem starts the gate for a result, so the dialog waits until that result is delivered.
        val gate = shadowOf(settings).nextStartedActivityForResult
        assertEquals(RegisterActivity::class.java.name, gate.intent.component!!.className)
        // The Registered result is delivered by hand, then pending transactions run so the dialog
        // fragment can be found by its tag.
        shadowOf(settings).receiveResult(gate.intent, RegistrationResult.Registered.ordinal, null)
        settings.supportFragmentManager.executePendingTransactions()
        assertTrue(settings.supportFragmentManager.findFragmentByTag("redeem_code") is DialogFragment)
    }

    /**
     * Counts only dialogs still showing with the 409 message, so a duplicate refusal would show up
     * as a count above one.
     */
    private fun errorDialogs(activity: Activity) = ShadowDialog.getShownDialogs().count {
        it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == activity.getString(R.string.http_error_message, 409)
    }

    private fun SettingsActivity.redeem(code: String) {
        tapRow(R.string.redeem_code)
        supportFragmentManager.executePendingTransactions()
        // The dialog exists once the fragment's transaction has run.
        val dialog = (supportFragmentManager.findFragmentByTag("redeem_code") as DialogFragment).dialog!!
        dialog.findViewById<EditText>(R.id.input_code).setText(code)
        dialog.findViewById<View>(R.id.redeem).performClick()
    }

    @Test
    fun aCodeIsRedeemedOnceAndARefusalShowsOneDialog() {
        // With credentials saved, the redeem row opens the dialog without the gate step of the
        // logged-out test.
        LoginCredentials.save(LoginCredentials(LoginIdHolder("1001"), GuidHolder("5f0c2a44-7d1e-4b8e-9a61-1c2d3e4f5a60"),
            EmailHolder("ada@example.com"), PasswordHolder("Secret123!")))
        val settings = openSettings()
        settings.redeem("WELCOME50")
        waitUntil {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
                ?.findViewById<TextView>(android.R.id.message)?.text == settings.getString(R.string.code_redeemed_with_exclamation)
        }
        // The server records the account's guid as the one that redeemed the code.
        assertEquals("5f0c2a44-7d1e-4b8e-9a61-1c2d3e4f5a60",
            serverRule.server.list("redeemCodes").single().asJsonObject["redeemedBy"].asString)

        // Redeeming the same code again is expected to be refused with a 409.
        settings.redeem("WELCOME50")
        waitUntil { errorDialogs(settings) > 0 }
        // After waiting for the first error dialog, exactly one must be showing.
        assertEquals(1, errorDialogs(settings))
    }
}
