/*
 * Tests the message sync and the inbox with a fresh WorkManager for each test, against the rule's
 * test server. The @Before hook rebuilds WorkManager for the current application. Each test then
 * signs in or not, opens NotificationsActivity and waits for the sync's outcome to show: no work
 * queued when signed out, an error snackbar when the server fails, or a row that opens its deal.
 */
package com.evrovia.allpointsrewards.view.messages

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.evrovia.allpointsrewards.model.database.notificationsDao
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.deviceAt
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.DealDetailScreen
import com.evrovia.allpointsrewards.view.launcher.EmailHolder
import com.evrovia.allpointsrewards.view.launcher.GuidHolder
import com.evrovia.allpointsrewards.view.launcher.LoginCredentials
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder
import com.evrovia.allpointsrewards.view.launcher.PasswordHolder
import com.evrovia.doublekwik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagesSyncTest {

    @get:Rule
    val serverRule = ServerRule()

    private val dao get() = AllPointRewardsApplication.instance.database.notificationsDao()

    /**
     * WorkManager keeps one instance per process; each test's application needs its own. It runs
     * work only in the app's own process, whose name Robolectric leaves out of the app's info.
     */
    @Before
    fun freshWorkManager() {
        AllPointRewardsApplication.instance.applicationInfo.processName = AllPointRewardsApplication.instance.packageName
        // Clearing both static fields makes the next getInstance build a new instance;
        // getDeclaredField throws if either name is absent from the WorkManager in use.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { name ->
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // Runs after the reset and after the process name is set, so the new instance is built for
        // this test's application.
        WorkManager.getInstance(AllPointRewardsApplication.instance)
    }

    @Test
    fun signedOutFetchesNothing() {
        // Without saved credentials enqueue returns null: no work is queued.
        assertNull(GetMessagesWorker.enqueue())
    }

    private fun signIn() = LoginCredentials.save(LoginCredentials(LoginIdHolder("1001"), GuidHolder("5f0c2a44-7d1e-4b8e-9a61-1c2d3e4f5a60"),
        EmailHolder("ada@example.com"), PasswordHolder("Secret123!")))

    private fun openInbox() = Robolectric.buildActivity(NotificationsActivity::class.java, NotificationsActivity.createIntent()).setup().get()

    @Test
    fun aServerErrorFailsTheSyncAndTheInboxSaysSo() {
        signIn()
        // Set before the inbox opens, so the sync it starts meets the failure.
        serverRule.server.failWith = 500
        val inbox = openInbox()
        val snackbarText = com.google.android.material.R.id.snackbar_text
        // The snackbar's text view has the Material library's id; the wait ends once it shows the
        // app's generic error string.
        waitUntil { inbox.findViewById<TextView>(snackbarText)?.text?.toString() == inbox.getString(R.string.something_went_wrong) }
    }

    @Test
    fun aMessageOpensItsDeal() {
        signIn()
        deviceAt(41.8819, -87.6278)
        val inbox = openInbox()
        val list = inbox.findViewById<RecyclerView>(R.id.notifications)
        waitUntil { (list.adapter?.itemCount ?: 0) == 2 }
        // Measuring and laying out at a fixed 1080 by 1920 makes the rows bind as children, so
        // they can be found and clicked.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // The row is found by its header, not its position, so the order of the two messages does
        // not matter.
        rows.first { it.findViewById<TextView>(R.id.notification_header).text == "A car wash deal for you" }.performClick()
        val intent = shadowOf(inbox).nextStartedActivity
        assertEquals(DealDetailScreen::class.java.name, intent.component!!.className)
        // The started intent is only recorded, so the test launches the deal screen with it and
        // waits for the deal's title to load.
        val deal = Robolectric.buildActivity(DealDetailScreen::class.java, intent).setup().get()
        waitUntil { deal.findViewById<TextView>(R.id.title).text.toString() == "50 cents off a car wash" }
    }
}
