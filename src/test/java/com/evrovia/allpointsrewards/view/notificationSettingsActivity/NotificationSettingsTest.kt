/*
 * Checks that a channel toggled on the notification settings screen reaches the server for the
 * logged-in account once the screen stops. emailTappedOn saves credentials for the account, opens
 * the screen, waits for the list to load, lays it out and taps the Email row. Each test then
 * pauses and stops the controller and polls savedSettings, which reads the account's settings back
 * from the server.
 */
package com.evrovia.allpointsrewards.view.notificationSettingsActivity

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.v1Service.ConsumerService
import com.evrovia.allpointsrewards.model.v1Service.NotificationType
import com.evrovia.allpointsrewards.model.v1Service.findStatus
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.bindRowTo
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.EmailHolder
import com.evrovia.allpointsrewards.view.launcher.GuidHolder
import com.evrovia.allpointsrewards.view.launcher.LoginCredentials
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder
import com.evrovia.allpointsrewards.view.launcher.PasswordHolder
import com.evrovia.doublekwik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {

    @get:Rule
    val serverRule = ServerRule()

    /**
     * The same guid goes into the saved credentials and into savedSettings, so the settings read
     * back belong to the account the screen writes for.
     */
    private val guid = "5f0c2a44-7d1e-4b8e-9a61-1c2d3e4f5a60"

    /**
     * Built from the app's own Retrofit instance, and blocking, so each call returns the server's
     * state at that moment; waitUntil calls it again and again.
     */
    private fun savedSettings() = AllPointRewardsApplication.instance.retrofit.create(ConsumerService::class.java)
        .getNotificationSettings(guid).blockingGet()

    /** The screen, its list, with the Email row tapped on. */
    private fun emailTappedOn(): Pair<ActivityController<NotificationSettingsActivity>, RecyclerView> {
        LoginCredentials.save(LoginCredentials(LoginIdHolder("1001"), GuidHolder(guid), EmailHolder("ada@example.com"), PasswordHolder("Secret123!")))
        val controller = Robolectric.buildActivity(NotificationSettingsActivity::class.java, NotificationSettingsActivity.createIntent()).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.settings)
        // The rows load asynchronously; five means the three channels and the two dividers named
        // below.
        waitUntil { (list.adapter?.itemCount ?: 0) == 5 }
        // Without a measure and layout the RecyclerView has no view holders, so
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Push, divider, Email, divider, Text message.
        val emailRow = list.findViewHolderForAdapterPosition(2)!!.itemView
        // Checking the title catches a change in row order before the wrong channel is tapped.
        assertEquals(AllPointRewardsApplication.instance.getString(R.string.email), emailRow.findViewById<TextView>(R.id.title).text)
        emailRow.performClick()
        return controller to list
    }

    @Test
    fun aToggledChannelIsSavedForTheAccountWhenTheScreenStops() {
        val (controller, _) = emailTappedOn()
        // The save is expected at stop, so the lifecycle is driven through pause and then stop, in
        // that order.
        controller.pause().stop()
        waitUntil { savedSettings().findStatus(NotificationType.EMAIL) }
        assertFalse(savedSettings().findStatus(NotificationType.NOTIFICATIONS))
        // Every saved setting must carry a symbol, not just the toggled one.
        assertTrue(savedSettings().none { it.symbol == null })
    }

    @Test
    fun aToggleRowReusedForAnotherChannelLeavesTheFirstChannelsSetting() {
        val (controller, list) = emailTappedOn()
        // Rebinds the tapped row's view to position 4, Text message, as recycling would; the
        // earlier tap must stay on Email and must not follow the reused view.
        list.bindRowTo(list.findViewHolderForAdapterPosition(2)!!.itemView, 4)
        controller.pause().stop()
        waitUntil { savedSettings().findStatus(NotificationType.EMAIL) }
        assertFalse(savedSettings().findStatus(NotificationType.TEXT_MESSAGE))
    }
}
