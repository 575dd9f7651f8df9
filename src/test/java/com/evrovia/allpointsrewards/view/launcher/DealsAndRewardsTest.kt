/*
 * Robolectric tests of the deal and reward screens, run against the ServerRule server's data. Each
 * screen is built from the intent that the previous screen started. Tests place the device, log in
 * where an account is needed and wait for a list's item count or a title to appear. They then read
 * row titles or place names and the extras of the next started activity. Claims are checked both
 * on screen and in the server's recorded claims. Other tests empty the server's rewards or hold an
 * answer back to reach the error and closing paths. Map steps tap the embedded map and read the
 * full map screen's marker titles.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.maps.DealsMapScreen
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.closeBeforeTheAnswer
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity
import com.evrovia.doublekwik.R
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DealsAndRewardsTest {

    @get:Rule
    val serverRule = ServerRule()

    /**
     * Reads each row's R.id.title text; a row without that view throws, whereas names below skips
     * any row that lacks txtPlaceName.
     */
    private fun titles(list: RecyclerView) = list.rows().map { it.findViewById<TextView>(R.id.title).text.toString() }

    private fun names(list: RecyclerView) = list.rows().mapNotNull { it.findViewById<TextView>(R.id.txtPlaceName)?.text?.toString() }

    /** Waits for the places screen to show its list (after its map is ready). */
    private fun placesShown(intent: android.content.Intent): PlacesListScreen {
        // Built from the intent that another screen started, so the places screen receives that
        // screen's extras.
        val places = Robolectric.buildActivity(PlacesListScreen::class.java, intent).setup().get()
        waitUntil { places.findViewById<android.view.View>(R.id.linear_layout).visibility == android.view.View.VISIBLE }
        return places
    }

    @Test
    fun theDrawersDealsItemListsTheCategorysDealsNearMeAndOpensOne() {
        // The location must be set before any screen starts, because the deals listed depend on
        // where the device is.
        placeDevice()
        val drawerScreen = Robolectric.buildActivity(PlacesFragmentActivity::class.java).setup().get()
        // The drawer item only records an intent; DealsScreen is then built from it, so it gets
        // the extras the drawer screen set.
        drawerScreen.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_deals, 0)
        val screen = Robolectric.buildActivity(DealsScreen::class.java, shadowOf(drawerScreen).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Two deals are expected for this category and location.
        waitUntil { list.adapter!!.itemCount == 2 }

        // In a Kotlin string, a $ followed by a digit is not a template, so "$3" stays literal
        // text.
        assertEquals(listOf("Two snacks for $3", "50 cents off a car wash"), titles(list))
        // The second row is expected to open the deal with id d1.
        list.rows()[1].performClick()
        assertEquals("d1", shadowOf(screen).nextStartedActivity.getStringExtra("dealId"))
    }

    @Test
    fun closingTheDealsScreenWhileItsDealsLoadShowsNothingAfter() {
        placeDevice()
        // Holds the category request's 500 reply, so the screen can be closed while its deals are
        // still loading.
        val release = serverRule.answerLater("POST", "DealsService.svc/GetDealsByCategory") { error(500, "Server unavailable") }
        closeBeforeTheAnswer(Robolectric.buildActivity(DealsScreen::class.java).setup(), release)
    }

    @Test
    fun aPlacesDealsAreListed() {
        val location = placeDevice()
        // Opens the deals of place p2, passing the location that placeDevice returned.
        val screen = Robolectric.buildActivity(PlacesDealScreen::class.java, PlacesDealScreen.newIntent("p2", "Loop Market", location)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Two snacks for $3", "Free air for tyres"), titles(list))
    }

    @Test
    fun aDealShowsWhereItCanBeUsed() {
        placeDevice()
        val screen = Robolectric.buildActivity(DealDetailScreen::class.java, DealDetailScreen.createIntent("d2")).setup().get()
        // The title stays empty until the deal has loaded, so a non-empty title marks the load as
        // done.
        waitUntil { screen.findViewById<TextView>(R.id.title).text.isNotEmpty() }
        assertEquals("Expires 2027-12-31", screen.findViewById<TextView>(R.id.expiration).text.toString())

        // The locations button starts the places screen for this deal, and placesShown builds that
        // screen from the intent.
        screen.findViewById<android.view.View>(R.id.locations_button).performClick()
        val places = placesShown(shadowOf(screen).nextStartedActivity)
        val list = places.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Loop Market"), names(list))
        // Tapping the only place opens it by its placeId.
        list.rows()[0].performClick()
        assertEquals("p2", shadowOf(places).nextStartedActivity.getStringExtra("placeId"))

        (places.supportFragmentManager.findFragmentById(R.id.support_map_fragment) as SupportMapFragment).map().tapMap(LatLng(41.8807, -87.6298))
        // Tapping the embedded map starts the full map screen, which is built here from that
        // intent.
        val fullMap = Robolectric.buildActivity(DealsMapScreen::class.java, shadowOf(places).nextStartedActivity).setup().get()
        val map = (fullMap.supportFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment).map()
        // The full map shows a marker only for the one place where this deal can be used.
        assertEquals(listOf("Loop Market"), map.markers.map { it.title })
    }

    @Test
    fun aDealIsClaimedAndItsCouponShown() {
        // Claiming needs an account; the next test shows what happens without one.
        logIn()
        placeDevice()
        val screen = Robolectric.buildActivity(DealDetailScreen::class.java, DealDetailScreen.createIntent("d1")).setup().get()
        waitUntil { screen.findViewById<TextView>(R.id.title).text.isNotEmpty() }

        screen.findViewById<android.view.View>(R.id.claim_button).performClick()
        // The claim screen is built from the intent that the detail screen started when the claim
        // button was clicked.
        val claim = Robolectric.buildActivity(ClaimActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        waitUntil { claim.findViewById<TextView>(R.id.dealTitle)?.text?.isNotEmpty() == true }
        assertEquals("50 cents off a car wash", claim.findViewById<TextView>(R.id.dealTitle).text.toString())
        // single() also proves that exactly one claim was sent, with type Deal and id d1.
        val recorded = serverRule.server.list("claims").single().asJsonObject
        assertEquals(listOf("Deal", "d1"), listOf(recorded["offerType"].asString, recorded["offerId"].asString))
    }

    @Test
    fun loggedOutClaimingADealOpensRegistrationWithTheClaimNext() {
        // No logIn here, so the claim button must send the user through registration.
        placeDevice()
        val screen = Robolectric.buildActivity(DealDetailScreen::class.java, DealDetailScreen.createIntent("d1")).setup().get()
        waitUntil { screen.findViewById<TextView>(R.id.title).text.isNotEmpty() }

        screen.findViewById<android.view.View>(R.id.claim_button).performClick()
        val gate = shadowOf(screen).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, gate.component!!.className)
        // The claim intent travels as the EXTRA_INTENT parcelable, so that registration carries
        // the claim as the next screen.
        val next = gate.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals(ClaimActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun anUnknownDealShowsTheServersMessageAndDismissingClosesTheScreen() {
        // The id nope is unknown to the server, and the dialog shows the server's message for it.
        val screen = Robolectric.buildActivity(DealDetailScreen::class.java, DealDetailScreen.createIntent("nope")).setup().get()
        waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals("This deal is no longer offered.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Pressing the positive button must finish the screen.
        waitUntil { screen.isFinishing }
    }

    @Test
    fun aPlacesRewardsAreListedUnderTheirProgramme() {
        logIn()
        val location = placeDevice()
        // Lists the rewards of place p2 at the device's current location.
        val screen = Robolectric.buildActivity(MyRewardsScreen::class.java, MyRewardsScreen.createIntent("p2", "Loop Market", location)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Four adapter items are expected, and row 0 carries the programme's name.
        waitUntil { list.adapter!!.itemCount == 4 }
        assertEquals("Lakeshore Rewards", list.rows()[0].findViewById<TextView>(R.id.txtDealCategoryName_rewardgroup).text.toString())
    }

    @Test
    fun rewardsListsTheProgrammesNearbyWithTheUsersBalance() {
        logIn()
        placeDevice()
        // Built with no extras, so the screen lists the programmes near the device.
        val screen = Robolectric.buildActivity(NewRewardActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.adapter!!.itemCount == 2 }

        val first = list.rows()[0]
        assertEquals("Lakeshore Rewards", first.findViewById<TextView>(R.id.title).text.toString())
        // The description is the logged-in user's balance followed by its unit.
        assertEquals("1250 points", first.findViewById<TextView>(R.id.description).text.toString())
        first.performClick()
        // Tapping a programme opens its reward list by retailerId.
        assertEquals("ret1", shadowOf(screen).nextStartedActivity.getStringExtra("retailerId"))
    }

    @Test
    fun withNoProgrammeNearbyRewardsGoesStraightToTheRewardList() {
        logIn()
        // A different location, where the test expects no programme to be nearby.
        placeDevice(42.0451, -87.6877)
        val screen = Robolectric.buildActivity(NewRewardActivity::class.java).setup().get()
        // With nothing to list, the screen finishes itself and starts the reward list with no
        // retailerId.
        waitUntil { screen.isFinishing }
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(RewardListActivity::class.java.name, next.component!!.className)
        assertEquals(null, next.getStringExtra("retailerId"))
    }

    @Test
    fun theRewardListShowsItsRewardsWhenALoadSucceedsAfterAnError() {
        placeDevice()
        // Empties the server's own rewards array in place and keeps a deep copy to restore, so the
        // first load finds no rewards.
        val rewards = serverRule.server.list("rewards")
        val kept = rewards.deepCopy()
        // The array is emptied by removing its first item until its size is zero.
        while (rewards.size() > 0) rewards.remove(0)
        val controller = Robolectric.buildActivity(RewardListActivity::class.java, RewardListActivity.createIntent()).setup()
        // The list lives in the fragment in fragment_container; requireView throws if that
        // fragment has no view yet.
        val tab = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
        val error = tab.findViewById<TextView>(R.id.error_text_view)
        waitUntil { error.visibility == android.view.View.VISIBLE }
        assertEquals("There are no rewards here yet.", error.text.toString())

        rewards.addAll(kept)
        // The pause, stop, restart and resume round trip is what makes the tab load again; nothing
        // is clicked.
        controller.pause().stop().restart().resume()
        val list = tab.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals(android.view.View.VISIBLE, list.visibility)
        // After a successful load the list is shown and the error text is hidden again.
        assertEquals(android.view.View.GONE, error.visibility)
    }

    @Test
    fun anEarnedRewardCanBeClaimedAndShowsWhereToUseIt() {
        logIn()
        // Opens reward rw1 for retailer ret1 with an earnedRewardId of e1; the claim button is
        // expected to show for this earned reward.
        val screen = Robolectric.buildActivity(MyRewardsDetailsScreen::class.java,
            MyRewardsDetailsScreen.newIntent("rw1", "2", "ret1", null, earnedRewardId = "e1")).setup().get()
        waitUntil { screen.findViewById<TextView>(R.id.title).text.isNotEmpty() }
        assertEquals("Free fountain drink", screen.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(android.view.View.VISIBLE, screen.findViewById<android.view.View>(R.id.claim_button).visibility)
        screen.findViewById<android.view.View>(R.id.locations_button).performClick()
        // The locations button passes the reward's id as dealId, with navigatedFromRewardScreen
        // set to true.
        val next = shadowOf(screen).nextStartedActivity
        assertEquals("rw1", next.getStringExtra("dealId"))
        assertTrue(next.getBooleanExtra("navigatedFromRewardScreen", false))
        // The location is set only now, after the detail screen and right before the places screen
        // is built from the intent.
        placeDevice()
        // Both places where the reward can be used are listed, in this order.
        assertEquals(listOf("Loop Market", "Lakeshore Fuel"), names(placesShown(next).findViewById(R.id.recycler_view)))
    }
}
