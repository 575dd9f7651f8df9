/*
 * Each test logs in against a fresh StubServer and opens RewardDetailActivity for a reward id,
 * with a fixed Location in the intent. It then polls the views with waitUntil until the server's
 * data arrives. Dialogs are reached through ShadowAlertDialog's latest one and pressed by their
 * buttons. A claim is checked both in the server's stored claims and by reopening the screen.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.location.Location
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.launcher.logIn
import com.evrovia.doublekwik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The catalog reward detail screen, its item carousel and a claim, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class CatalogRewardTest {

    @get:Rule
    val serverRule = ServerRule { logIn() }

    /** The detail screen of [rewardId], at a store of the Coffee Club. */
    private fun open(rewardId: String): RewardDetailActivity {
        // The position is passed as the intent's "location" extra, and no device location is
        // simulated in this class.
        val here = Location("test").apply { latitude = 41.8853; longitude = -87.6229; accuracy = 10f }
        val intent = RewardDetailActivity.createIntent(rewardId).putExtra("location", here)
        return Robolectric.buildActivity(RewardDetailActivity::class.java, intent).setup().get()
    }

    private fun RewardDetailActivity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /**
     * Null before any dialog. The cast fails if the latest dialog is not an androidx AlertDialog.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestDialog() as AlertDialog?

    @Test
    fun showsTheRewardWithTheUsersPointsAndMemberBarcode() {
        // The title appearing marks the end of loading, so the other fields are read only after
        // it.
        val activity = open("r10")

        waitUntil { activity.text(R.id.rewards_title) == "Coffee Club" }
        // 800 is the balance the test expects for the logged-in user.
        assertEquals("You have 800 points", activity.text(R.id.points_accrued_message))
        assertEquals("CC00001001", activity.text(R.id.barcode_number))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.barcode_layout).visibility)
    }

    @Test
    fun claimsAnItemFromTheCarouselAndSpendsItsPoints() {
        val activity = open("r10")
        waitUntil { activity.text(R.id.rewards_title) == "Coffee Club" }

        // The button opens the item carousel, which is expected to reach three pages.
        activity.findViewById<View>(R.id.view_reward_button).performClick()
        waitUntil { activity.findViewById<ViewPager>(R.id.catalog_pager)?.adapter?.count == 3 }
        var mugPage: CatalogRewardItemFragment? = null
        // ViewPager creates page fragments as it needs them, so the search repeats until a loaded
        // page titled "Branded mug" exists.
        waitUntil {
            // The catalog fragment sits in R.id.drawer_layout, and its pages live in that
            // fragment's child fragment manager.
            mugPage = (activity.supportFragmentManager.findFragmentById(R.id.drawer_layout) as? CatalogRewardFragment)
                ?.childFragmentManager?.fragments?.filterIsInstance<CatalogRewardItemFragment>()
                ?.firstOrNull { it.view?.findViewById<TextView>(R.id.rewardsTitle)?.text == "Branded mug" }
            mugPage != null
        }

        mugPage!!.requireView().findViewById<View>(R.id.claimButton).performClick()
        // The positive button confirms the claim.
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitUntil { activity.isFinishing }
        val claims = serverRule.server.list("claims").map { it.asJsonObject }
        // The stored claim must name reward r10 and item i2, the mug's catalog id.
        assertTrue(claims.any { it["offerId"].asString == "r10" && it["catalogId"].asString == "i2" })
        val reopened = open("r10")
        // 800 - 500 = 300: the mug's cost must be gone from the balance shown on a freshly opened
        // screen.
        waitUntil { reopened.text(R.id.points_accrued_message) == "You have 500 points" }
    }

    @Test
    fun aRewardTheServerDoesNotHaveShowsAnErrorAndClosesTheScreen() {
        // An id the server does not know.
        val activity = open("no-such-reward")

        waitUntil { latestDialog()?.isShowing == true }
        // The dialog must carry this reward-specific text, not the general error text.
        assertEquals("This reward is no longer available", latestDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun shareOffersTheRewardsTitleAndDescription() {
        val activity = open("r10")
        waitUntil { activity.text(R.id.rewards_title) == "Coffee Club" }

        // clickMenuItem triggers the options-menu item as a tap would.
        shadowOf(activity).clickMenuItem(R.id.share)

        waitUntil { latestDialog()?.isShowing == true }
        // Share first shows a dialog, and the chooser is started only after OK.
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        // The started activity is a chooser that wraps the share intent in EXTRA_INTENT.
        val sent = chooser.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        // The shared text starts with the title, then a newline, then the description.
        assertTrue(sent.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.startsWith("Coffee Club\nEarn points"))
    }
}
