/*
 * Robolectric tests of the dashboard home screen against the ServerRule server's data. Each test
 * sets the login state and the device's location, starts the home activity and waits for the
 * loading layout to become GONE. It then reads the RecyclerView's rows by the resource entry names
 * of their view types. Tests click a row, a drawer item or the retry button, then check which
 * activity was started next and with which extras, or which dialog is showing. Some tests edit the
 * server's data or make it fail before the screen starts, so the screen's first load already sees
 * that change.
 */
package com.evrovia.allpointsrewards.view.dashboard

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.deviceAt
import com.evrovia.allpointsrewards.testing.startHome
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity
import com.evrovia.allpointsrewards.view.launcher.logIn
import com.evrovia.doublekwik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {

    @get:Rule
    val serverRule = ServerRule()

    /** Home with the device near Lakeshore Fuel, once its rows are loaded. */
    private fun startLoadedHome(): DashboardActivity {
        // The location is set before the screen starts, so the screen's first load already has it.
        deviceAt(41.8851, -87.6201)
        val home = startHome()
        // The loading layout turning GONE is the signal the tests use that the rows have been
        // bound.
        waitUntil { home.findViewById<View>(R.id.loading_layout).visibility == View.GONE }
        return home
    }

    /**
     * Reads the adapter's view types rather than the views: getResourceEntryName turns each type
     * into a layout name such as dashboard_banner_item, which only works because the types are
     * resource ids.
     */
    private fun DashboardActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        // measure(0, 0) passes UNSPECIFIED specs; measure plus layout on a 1080 by 4000 box makes
        // the RecyclerView create holders for its rows, which later lookups by adapter position
        // need.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it).let(resources::getResourceEntryName) }
    }

    @Test
    fun homeShowsTheRowsOfTheServersData() {
        logIn()
        val home = startLoadedHome()

        // Two reward totals come first, then the banner, feature bar, billboard and carousel, for
        // this login and location.
        assertEquals(
            listOf(
                "reward_status_total_item", "reward_status_total_item", "dashboard_banner_item",
                "dashboard_feature_bar_item", "dashboard_billboard_item", "dashboard_carousel_item"
            ),
            home.rows()
        )
    }

    @Test
    fun aRewardTotalOpensItsRewardShowingThosePoints() {
        logIn()
        val home = startLoadedHome()
        // Called only for its layout side effect, so that the view holder at position 1 exists.
        home.rows()
        // Position 1 is the second reward_status_total_item row in the order checked by the
        // previous test.
        val total = home.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(1)!!.itemView
        total.performClick()

        // The click only records the intent; a RewardDetailActivity is then built from that intent
        // to check what it shows.
        val opened = org.robolectric.Shadows.shadowOf(home).nextStartedActivity
        assertEquals(RewardDetailActivity::class.java.name, opened.component!!.className)
        val detail = Robolectric.buildActivity(RewardDetailActivity::class.java, opened).setup().get()
        waitUntil { detail.findViewById<TextView>(R.id.rewards_title)?.text?.toString() == "Coffee Club" }
        val points = total.findViewById<TextView>(R.id.points).text
        // The detail screen's message must carry the same points text that the tapped total row
        // shows.
        assertEquals("You have $points points", detail.findViewById<TextView>(R.id.points_accrued_message).text.toString())
    }

    @Test
    fun deniedLocationLoadsHomeWithoutTheNearbyItems() {
        // Neither deviceAt nor logIn is called here, so no location permission is granted before
        // the denial below.
        val home = startHome()
        // Calls the permission callback directly with a denied result for fine location, passing
        // 0x4C0 as the request code.
        home.onRequestPermissionsResult(0x4C0, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        waitUntil { home.findViewById<View>(R.id.loading_layout).visibility == View.GONE }
        // Without location, both reward totals and the billboard are left out, leaving only the
        // banner, feature bar and carousel.
        assertEquals(listOf("dashboard_banner_item", "dashboard_feature_bar_item", "dashboard_carousel_item"), home.rows())
    }

    @Test
    fun serverFailureShowsErrorAndRetryLoadsTheRows() {
        // failWith is set to 500 before the screen starts, so the first load fails and the error
        // layout shows.
        serverRule.server.failWith = 500
        deviceAt(41.8851, -87.6201)
        val home = startHome()
        waitUntil { home.findViewById<View>(R.id.error_layout).visibility == View.VISIBLE }
        // The loading layout stays VISIBLE behind the error, so the later GONE check means that a
        // load finished, not just that the error replaced the rows.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.loading_layout).visibility)

        // Clearing failWith lets the load that the retry click starts succeed.
        serverRule.server.failWith = null
        home.findViewById<View>(R.id.retry_button).performClick()
        waitUntil { home.findViewById<View>(R.id.loading_layout).visibility == View.GONE }
        assertTrue("dashboard_banner_item" in home.rows())
    }

    @Test
    fun drawerItemOpensItsScreenAndABillboardItsDeepLink() {
        // This test does not log in; the drawer item and the billboard are expected to work
        // without an account.
        val home = startLoadedHome()
        val navigation = home.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view)
        // performIdentifierAction runs the menu's handling for nav_places as if the drawer item
        // had been tapped.
        navigation.menu.performIdentifierAction(R.id.nav_places, 0)
        assertEquals(
            com.evrovia.allpointsrewards.view.launcher.PlacesFragmentActivity::class.java.name,
            org.robolectric.Shadows.shadowOf(home).nextStartedActivity.component!!.className
        )

        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        // The billboard's position is found by layout name, so the test does not depend on which
        // rows come before it; rows() also lays the list out so that its holder exists.
        list.findViewHolderForAdapterPosition(home.rows().indexOf("dashboard_billboard_item"))!!.itemView.performClick()
        assertEquals(
            com.evrovia.allpointsrewards.view.launcher.DealDetailScreen::class.java.name,
            org.robolectric.Shadows.shadowOf(home).nextStartedActivity.component!!.className
        )
    }

    @Test
    fun aCardBillboardOpensThePaymentCardsScreen() {
        // Adds a deepLink with tag Card and type RewardCard to the server's Billboard item before
        // the screen loads; first() throws if no item is tagged Billboard.
        serverRule.server.data["dashboardItems"].asJsonArray.map { it.asJsonObject }.first { it["tag"].asString == "Billboard" }
            .add("deepLink", com.google.gson.JsonObject().apply { addProperty("tag", "Card"); addProperty("type", "RewardCard") })
        val home = startLoadedHome()

        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        list.findViewHolderForAdapterPosition(home.rows().indexOf("dashboard_billboard_item"))!!.itemView.performClick()
        // This deep link starts its screen for a result, so the intent is read from
        // nextStartedActivityForResult rather than nextStartedActivity.
        val opened = org.robolectric.Shadows.shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(com.evrovia.allpointsrewards.view.cardManagement.RewardCardDetailActivity::class.java.name, opened.component!!.className)
        // The RewardCard deep link must open the card screen with this cardType extra.
        assertEquals("ZIPLINE_PAYMENT_CARD", opened.getStringExtra("cardType"))
    }

    @Test
    fun outdatedAppGetsTheQuitDialog() {
        // The test relies on this minimum version being higher than the app's own version, so that
        // the launch check shows the quit dialog.
        serverRule.server.data["appLaunch"].asJsonObject.addProperty("minimumAppVersion", "2.0.0")
        deviceAt(41.8851, -87.6201)
        startHome()
        waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(
            "This version is no longer supported. Please update the app to keep earning rewards.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
    }
}
