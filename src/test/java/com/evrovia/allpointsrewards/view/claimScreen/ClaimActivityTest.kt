/*
 * Claim-screen tests against a fresh StubServer, with the rule logging a user in and going online.
 * claimCatalogReward builds ClaimActivity for a reward and one of its items. Each test then reads
 * the coupon's views and the claims the server stored. The tests cover a first claim, a repeat the
 * server refuses, a second item of the same reward, and the confirmation before the coupon closes.
 */
package com.evrovia.allpointsrewards.view.claimScreen

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.favorites.goOnline
import com.evrovia.allpointsrewards.view.favorites.latestDialog
import com.evrovia.allpointsrewards.view.favorites.layOut
import com.evrovia.allpointsrewards.view.favorites.logInAda
import com.evrovia.allpointsrewards.view.favorites.message
import com.evrovia.allpointsrewards.view.favorites.texts
import com.evrovia.doublekwik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ClaimActivityTest {

    @get:Rule
    val serverRule = ServerRule { logInAda(); goOnline() }

    /**
     * Latitude, longitude and accuracy go into the intent as strings, and "i1" is the default
     * item.
     */
    private fun claimCatalogReward(rewardId: String, catalogId: String = "i1"): ActivityController<ClaimActivity> = Robolectric.buildActivity(
        ClaimActivity::class.java,
        ClaimActivity.newIntent(rewardId, catalogId, "41.885", "-87.62", "10.0", "Catalog Reward")
    ).setup()

    @Test
    fun claimingACatalogRewardShowsTheCouponAndRecordsTheClaim() {
        val activity = claimCatalogReward("r10").get()
        // The title filling in shows the claim's answer has reached the screen.
        waitUntil { activity.findViewById<TextView>(R.id.dealTitle)?.text?.isNotEmpty() == true }

        assertEquals("Free coffee", activity.findViewById<TextView>(R.id.dealTitle).text.toString())
        assertEquals("Any size hot coffee", activity.findViewById<TextView>(R.id.dealDescription).text.toString())
        // The timer is expected to read 05:00 right after the claim.
        assertEquals("05:00", activity.findViewById<TextView>(R.id.timer).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.serverTime).text.startsWith("Claimed on "))
        // Laying out gives the barcode list its children, so row 0 can be read.
        val barcodes = activity.findViewById<RecyclerView>(R.id.recyclerView).apply { layOut() }
        assertEquals(listOf("CR10-4471"), barcodes.getChildAt(0).texts())
        assertEquals(View.VISIBLE, barcodes.getChildAt(0).findViewById<View>(R.id.barcodeImage).visibility)

        // single() fails unless the server stored exactly one claim.
        val claim = serverRule.server.list("claims").single().asJsonObject
        assertEquals("Catalog Reward", claim["offerType"].asString)
        assertEquals("r10", claim["offerId"].asString)
        assertEquals("i1", claim["catalogId"].asString)
        assertEquals(1001L, claim["loginId"].asLong)
    }

    @Test
    fun aOneTimeRewardClaimedAgainShowsTheServersMessageAndClosesTheScreen() {
        val first = claimCatalogReward("r10").get()
        // The first claim must be stored before the second is made, so the server sees the second
        // as a repeat.
        waitUntil { serverRule.server.list("claims").size() == 1 && first.findViewById<TextView>(R.id.dealTitle) != null }

        val second = claimCatalogReward("r10").get()
        waitUntil { latestDialog()?.message() != null }
        assertEquals("You have already claimed this offer.", latestDialog()!!.message())
        // The refused claim is not stored, so the count stays at 1.
        assertEquals(1, serverRule.server.list("claims").size())

        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // OK on the server's message is expected to close the screen.
        waitUntil { second.isFinishing }
    }

    @Test
    fun anotherItemOfTheSameRewardCanBeClaimedAfterTheFirst() {
        val first = claimCatalogReward("r10").get()
        waitUntil { first.findViewById<TextView>(R.id.dealTitle)?.text?.isNotEmpty() == true }

        val second = claimCatalogReward("r10", "i2").get()
        waitUntil { second.findViewById<TextView>(R.id.dealTitle)?.text?.isNotEmpty() == true }
        assertEquals("Branded mug", second.findViewById<TextView>(R.id.dealTitle).text.toString())
        // Both claims are stored in order, item i1 then i2.
        assertEquals(listOf("i1", "i2"), serverRule.server.list("claims").map { it.asJsonObject["catalogId"].asString })
    }

    @Test
    fun doneAsksFirstAndOnlyDoneClosesTheCoupon() {
        val activity = claimCatalogReward("r10").get()
        waitUntil { activity.findViewById<TextView>(R.id.dealTitle) != null }

        // Done shows a confirmation dialog instead of closing at once.
        shadowOf(activity).clickMenuItem(R.id.done)
        val dialog = latestDialog() as AlertDialog
        assertEquals("Once you close it, the coupon can't be shown again.", dialog.message())
        // The negative button keeps the coupon open. Idling lets any posted work run before
        // isFinishing is checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!activity.isFinishing)

        shadowOf(activity).clickMenuItem(R.id.done)
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Only the positive button closes the screen.
        waitUntil { activity.isFinishing }
    }
}
