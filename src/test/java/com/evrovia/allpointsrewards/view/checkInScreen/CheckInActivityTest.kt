/*
 * Check-in tests against a fresh StubServer, with the rule logging a user in and going online. The
 * device position is set before each screen opens. The list of nearby places is then polled, laid
 * out so its rows exist, and a place is tapped. A later GPS report leads to a points dialog and a
 * check-in stored on the server. Far from every place, the server's message replaces the list.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.dashboard.DashboardActivity
import com.evrovia.allpointsrewards.view.favorites.deviceAt
import com.evrovia.allpointsrewards.view.favorites.goOnline
import com.evrovia.allpointsrewards.view.favorites.gpsReports
import com.evrovia.allpointsrewards.view.favorites.latestDialog
import com.evrovia.allpointsrewards.view.favorites.layOut
import com.evrovia.allpointsrewards.view.favorites.logInAda
import com.evrovia.allpointsrewards.view.favorites.message
import com.evrovia.allpointsrewards.view.favorites.texts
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

@RunWith(RobolectricTestRunner::class)
class CheckInActivityTest {

    @get:Rule
    val serverRule = ServerRule { logInAda(); goOnline() }

    /**
     * The position is set before the activity is built and set up.
     */
    private fun openAt(latitude: Double, longitude: Double): CheckInActivity {
        deviceAt(latitude, longitude)
        return Robolectric.buildActivity(CheckInActivity::class.java).setup().get()
    }

    /** Opens the screen at Lakeshore Fuel, waits for the nearby places and taps the first one. */
    private fun tapFirstPlace(activity: CheckInActivity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.places)
        // Position 0 is the header row, so a count above one means at least one place has arrived.
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }
        // findViewHolderForAdapterPosition finds only laid-out rows, so the list is laid out
        // first.
        list.layOut()
        // Adapter position 1 is the first place, just below the header.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        return list
    }

    @Test
    fun checkingInAtANearbyPlaceShowsThePointsAndIsRecorded() {
        val activity = openAt(41.8850, -87.6200)
        val list = tapFirstPlace(activity)
        assertEquals("Choose where you are checking in", list.getChildAt(0).texts().single())
        // The first place's row must show its name, address and distance.
        assertTrue(list.getChildAt(1).texts().containsAll(listOf("Lakeshore Fuel", "200 E Randolph St, Chicago", "0.0 mi")))

        // A GPS fix after the tap is what leads to the check-in and its dialog.
        gpsReports(41.8851, -87.6201)
        waitUntil { latestDialog()?.message()?.contains("earned") == true }
        assertEquals("You checked in at Lakeshore Fuel and earned 10 points.", latestDialog()!!.message())
        val checkIn = serverRule.server.list("checkIns").single().asJsonObject
        assertEquals("p1", checkIn["placeId"].asString)
        // 1001 is the logged-in user's id, which the test expects in the stored check-in.
        assertEquals(1001L, checkIn["loginId"].asLong)

        // Dismissing the points dialog is expected to finish the screen.
        latestDialog()!!.dismiss()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun theCheckInDrawerItemOpensTheScreen() {
        deviceAt(41.8850, -87.6200)
        val home = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // performIdentifierAction runs the drawer item's action without opening the drawer.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_check_in, 0)

        // Robolectric does not start the intended activity itself, so the intent the home screen
        // started is built into one here.
        val opened = Robolectric.buildActivity(CheckInActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = opened.findViewById<RecyclerView>(R.id.places)
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }
    }

    @Test
    fun noPlacesNearbyShowsTheServersMessageInPlaceOfTheList() {
        // A position where the server is expected to find no places.
        val activity = openAt(40.0, -80.0)
        val message = activity.findViewById<TextView>(R.id.noPlacesMessage)
        waitUntil { message.visibility == View.VISIBLE }
        assertEquals("There are no places near you.", message.text.toString())
        // No dialog at all, because an empty place list shows a message instead of an error.
        assertEquals(null, latestDialog())
    }
}
