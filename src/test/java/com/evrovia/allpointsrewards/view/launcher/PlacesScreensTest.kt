/*
 * Drives the places list and map screens against the rule's test server, with the device placed at
 * one spot before each screen starts. Each test builds a PlacesScreen from an intent, waits for
 * the asynchronous load, then checks what the list, the error text or the map shows and which
 * detail screen a tap starts. List and map come from one server answer of three places, of which
 * the list shows two.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.doublekwik.R
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlacesScreensTest {

    @get:Rule
    val serverRule = ServerRule()

    /**
     * Builds and fully sets up a PlacesScreen for the area named by reference, with body = true as
     * every list test uses.
     */
    private fun searchedPlaces(reference: String) =
        Robolectric.buildActivity(PlacesScreen::class.java, PlacesScreen.newIntent(placeId = reference, body = true)).setup().get()

    private fun listOf(screen: PlacesScreen): RecyclerView = screen.findViewById(R.id.list_view)

    /**
     * Rows without a name view are dropped, so the result holds only place names, in on-screen
     * order.
     */
    private fun names(list: RecyclerView) = list.rows().mapNotNull { it.findViewById<TextView>(R.id.txtPlaceName)?.text?.toString() }

    @Test
    fun searchedAreaListsItsPlacesNearestFirstAndOpensTheTappedOne() {
        placeDevice()
        val screen = searchedPlaces("chicago-loop")
        val list = listOf(screen)
        // The list fills only after the download, so the test waits for more than one item before
        // reading rows.
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }

        assertEquals(kotlin.collections.listOf("Loop Market", "Lakeshore Fuel"), names(list))
        assertEquals("0.1 mi", list.rows()[0].findViewById<TextView>(R.id.txtDistanceFormPlace).text.toString())
        // The second row is Lakeshore Fuel, which the server calls p1.
        list.rows()[1].performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(PlacesDetailScreen::class.java.name, opened.component!!.className)
        assertEquals("p1", opened.getStringExtra("placeId"))
    }

    @Test
    fun aTapOpensTheTappedPlaceEvenWhenAnOtherVendorsPlaceIsLeftOut() {
        placeDevice()
        // The server's Partner Station (another vendor's) is nearest to the centre, so first in its answer, but not listed.
        val screen = searchedPlaces("chicago-loop")
        val list = listOf(screen)
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }

        assertEquals(kotlin.collections.listOf("Loop Market", "Lakeshore Fuel"), names(list))
        list.rows()[0].performClick()
        // Row 0 must open p2 even though the server's first place is the one left out; looking a
        // row up by its index in the server's answer would open the wrong place.
        assertEquals("p2", shadowOf(screen).nextStartedActivity.getStringExtra("placeId"))
    }

    @Test
    fun anAreaWithoutPlacesShowsTheServersMessageInPlaceOfTheList() {
        placeDevice()
        val screen = searchedPlaces("evanston")
        val error = screen.findViewById<TextView>(R.id.error_text_view)
        waitUntil { error.visibility == android.view.View.VISIBLE }
        // The text is the server's own message for the area.
        assertEquals("There are no places near Evanston, IL.", error.text.toString())
    }

    @Test
    fun theMapItemShowsTheSamePlacesOnTheMapWithoutDownloadingAgain() {
        placeDevice()
        val controller = Robolectric.buildActivity(PlacesScreen::class.java, PlacesScreen.newIntent(placeId = "chicago-loop", body = true)).setup()
        val screen = controller.get()
        waitUntil { (listOf(screen).adapter?.itemCount ?: 0) > 1 }
        // From here on every request fails with 500, so the map can only show places already
        // downloaded.
        serverRule.server.failWith = 500

        shadowOf(screen).clickMenuItem(R.id.action_map)
        val restart = shadowOf(screen).nextStartedActivity
        // Hands the intent the map item started back to the same activity, as a relaunch of itself
        // would.
        controller.newIntent(restart)
        waitUntil { screen.supportFragmentManager.findFragmentById(R.id.fragment_container) is PlacesMapFragment }

        // Three places travel in the extra although the list shows two, so the map receives the
        // unfiltered answer.
        assertEquals(3, restart.getParcelableArrayListExtra<com.evrovia.allpointsrewards.model.PlaceDetailsResponse>("placeDetailsList")!!.size)
        assertEquals(41.8819, restart.getParcelableExtra<android.location.Location>("location")!!.latitude, 1e-6)
        assertTrue(screen.intent.getBooleanExtra("show_map", false))
    }

    @Test
    fun theNearbyMapHasAMarkerPerPlaceAndAnInfoWindowTapOpensItsPlace() {
        placeDevice()
        val screen = Robolectric.buildActivity(PlacesScreen::class.java, PlacesScreen.newIntent(showMap = true)).setup().get()
        waitUntil { screen.supportFragmentManager.findFragmentById(R.id.fragment_container) is PlacesMapFragment }
        val mapFragment = screen.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
            .childFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment
        val map = mapFragment.map()
        // Markers are added after the map callback, hence the wait for all three.
        waitUntil { map.markers.size == 3 }

        // Titles are sorted, so the order in which markers were added does not matter.
        assertEquals(kotlin.collections.listOf("Lakeshore Fuel", "Loop Market", "Partner Station"), map.markers.mapNotNull { it.title }.sorted())
        map.tapInfoWindow(map.markers.single { it.title == "Loop Market" })
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(PlacesDetailScreen::class.java.name, opened.component!!.className)
        assertEquals("p2", opened.getStringExtra("placeId"))
    }
}
