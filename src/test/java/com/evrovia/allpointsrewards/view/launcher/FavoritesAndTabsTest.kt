/*
 * Robolectric tests of the place detail screen, its favorite menu item and the places screen's
 * tabs, run against the ServerRule server's data. Place tests open a place, wait for its single
 * detail row and toggle the favorite item. They check both the item's title and the favoritePlaces
 * records that the server keeps for login 1001. Tab tests build PlacesFragmentActivity, switch the
 * ViewPager page, find a tab's fragment by its type and read its list. Search and login flows are
 * followed by feeding the started activities' results back through receiveResult. Several tests
 * first reorder, remove or flag the server's places to reach a specific case.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.favorites.DealsFragment
import com.evrovia.allpointsrewards.view.favorites.FavoriteDealsFragment
import com.evrovia.allpointsrewards.view.favorites.FavoritePlacesFragment
import com.evrovia.allpointsrewards.view.favorites.PlacesFragment
import com.evrovia.allpointsrewards.view.registrationScreen.LoginActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterFragment
import com.evrovia.doublekwik.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FavoritesAndTabsTest {

    @get:Rule
    val serverRule = ServerRule()

    /**
     * The detail list holds exactly one item, the place's row, once it has loaded.
     */
    private fun openPlace(placeId: String): PlacesDetailScreen {
        val screen = Robolectric.buildActivity(PlacesDetailScreen::class.java, PlacesDetailScreen.newIntent(placeId)).setup().get()
        waitUntil { screen.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 1 }
        return screen
    }

    /**
     * Null until the toolbar menu has been built, which is why tests wait for it before reading
     * its title.
     */
    private fun favoriteItem(screen: PlacesDetailScreen) = screen.toolbar.menu.findItem(R.id.action_favorite)

    /**
     * Place ids that the server holds as favorites for login 1001, sorted so the comparison does
     * not depend on the order in which they were added.
     */
    private fun favorites() = serverRule.server.list("favoritePlaces").map { it.asJsonObject }
        .filter { it["loginId"].asLong == 1001L }.map { it["placeId"].asString }.sorted()

    @Test
    fun aPlaceShowsItsDetailsAndTheFavoriteItemMarksItForTheUser() {
        logIn()
        val screen = openPlace("p1")
        val row = screen.findViewById<RecyclerView>(R.id.recycler_view).rows()[0]
        assertEquals("Lakeshore Fuel", row.findViewById<TextView>(R.id.txtPlacesName).text.toString())
        assertEquals("200 E Randolph St,\nChicago, IL", row.findViewById<TextView>(R.id.txtPlacesAddress).text.toString())
        assertEquals("(312) 555-0101", row.findViewById<TextView>(R.id.txtPlacePhoneNumber).text.toString())
        waitUntil { favoriteItem(screen) != null }
        // The place is not a favorite yet, so the item offers "Favorite".
        assertEquals("Favorite", favoriteItem(screen).title.toString())

        shadowOf(screen).clickMenuItem(R.id.action_favorite)
        // p2 is already a favorite in the server's data, so adding p1 gives p1 and p2, and the
        // title switches to Unfavorite.
        waitUntil { favorites() == listOf("p1", "p2") && favoriteItem(screen)?.title?.toString() == "Unfavorite" }

        shadowOf(screen).clickMenuItem(R.id.action_favorite)
        // A second click removes only p1 and leaves p2.
        waitUntil { favorites() == listOf("p2") && favoriteItem(screen)?.title?.toString() == "Favorite" }
    }

    @Test
    fun aPlaceRowBoundToAnotherPlaceShowsThatPlaceWithoutTheFuelPriceItLacks() {
        val list = openPlace("p1").findViewById<RecyclerView>(R.id.recycler_view)
        val row = list.rows()[0]
        // Waiting for the fuel price shows that the row has been bound to p1, so the empty text
        // below can only come from the rebind.
        waitUntil { row.findViewById<TextView>(R.id.fuelPriceText).text.isNotEmpty() }
        // A deep copy of the second place without its fuel fields, so the server's own data stays
        // as it is.
        val withoutFuel = serverRule.server.list("places")[1].asJsonObject.deepCopy().apply { remove("fuelPrice"); remove("fuelType") }

        // Binds a new PlaceDetailsRow for that place into the existing view holder; the fuel price
        // text must be cleared, not left with p1's value.
        PlaceDetailsRow(ApiClient.gsonInstance.fromJson(withoutFuel, PlaceDetailsResponse::class.java)).bindViewHolder(list.getChildViewHolder(row))
        assertEquals("Loop Market", row.findViewById<TextView>(R.id.txtPlacesName).text.toString())
        assertEquals("", row.findViewById<TextView>(R.id.fuelPriceText).text.toString())
    }

    @Test
    fun aRefusedFavoriteShowsWhyAndPutsTheItemBack() {
        logIn()
        // p2 starts as a favorite, so clicking the item tries to unfavorite it.
        val screen = openPlace("p2")
        waitUntil { favoriteItem(screen) != null }
        // Removes the second place from the server, so the request that the click sends is refused
        // with the message checked below.
        serverRule.server.list("places").remove(1)

        shadowOf(screen).clickMenuItem(R.id.action_favorite)
        waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals("This item no longer exists.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // After the refusal the title returns to Unfavorite, the state it had before the click.
        waitUntil { favoriteItem(screen)?.title?.toString() == "Unfavorite" }
    }

    @Test
    fun placesHasItsTabsAndItsSearchOpensTheSearchedArea() {
        val screen = Robolectric.buildActivity(PlacesFragmentActivity::class.java).setup().get()
        val pager = screen.findViewById<ViewPager>(R.id.view_pager)
        // The pager must have these four titled pages, in this order.
        assertEquals(listOf("Nearby", "Favorites", "Deals", "Favorite deals"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() })

        shadowOf(screen).clickMenuItem(R.id.action_search)
        // Search is started for a result, so its intent is read from nextStartedActivityForResult.
        val search = shadowOf(screen).nextStartedActivityForResult
        assertEquals(PlaceSearchActivity::class.java.name, search.intent.component!!.className)

        val searchScreen = Robolectric.buildActivity(PlaceSearchActivity::class.java, search.intent).setup().get()
        // The text loop is expected to match exactly one result.
        searchScreen.findViewById<TextView>(R.id.search_text).text = "loop"
        val results = searchScreen.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { results.adapter!!.itemCount == 1 }
        results.rows()[0].performClick()
        // The intent that the search screen set as its result when the row was tapped.
        val picked = shadowOf(searchScreen).resultIntent

        // Handing that result back to the places screen must make it start PlacesScreen for the
        // picked area.
        shadowOf(screen).receiveResult(search.intent, Activity.RESULT_OK, picked)
        val places: Intent = shadowOf(screen).nextStartedActivity
        assertEquals(PlacesScreen::class.java.name, places.component!!.className)
        assertEquals("chicago-loop", places.getStringExtra("placeId"))
    }

    /**
     * Finds the one attached fragment of type F; single() throws if none or more than one is
     * attached, so the tab must already have been created.
     */
    private inline fun <reified F : Fragment> PlacesFragmentActivity.tab(): F = supportFragmentManager.fragments.filterIsInstance<F>().single()

    private fun Fragment.list(id: Int): RecyclerView = requireView().findViewById(id)

    private fun placeNames(list: RecyclerView) = list.rows().mapNotNull { it.findViewById<TextView>(R.id.txtPlaceName)?.text?.toString() }

    private fun dealTitles(list: RecyclerView) = list.rows().map { it.findViewById<TextView>(R.id.title).text.toString() }

    @Test
    fun theNearbyTabsMapItemOpensItsPlacesOnTheMap() {
        placeDevice()
        val screen = Robolectric.buildActivity(PlacesFragmentActivity::class.java).setup().get()
        val list = screen.tab<PlacesFragment>().list(R.id.list_view)
        // A missing adapter counts as zero items; more than one item must be shown before the map
        // item is used.
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }

        shadowOf(screen).clickMenuItem(R.id.action_map)
        val places = Robolectric.buildActivity(PlacesScreen::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // PlacesScreen, built from the intent that the map item started, must end up with
        // PlacesMapFragment in its container.
        waitUntil { places.supportFragmentManager.findFragmentById(R.id.fragment_container) is PlacesMapFragment }
    }

    @Test
    fun loggingInFromTheFavoritesTabShowsTheUsersFavoritePlacesThere() {
        placeDevice()
        val screen = Robolectric.buildActivity(PlacesFragmentActivity::class.java).setup().get()
        // Page 1 is the Favorites tab, which shows RegisterFragment while logged out.
        screen.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        screen.tab<RegisterFragment>().requireView().findViewById<View>(R.id.login_button).performClick()
        val loginIntent = shadowOf(screen).nextStartedActivityForResult.intent
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        login.findViewById<TextView>(R.id.input_email).text = "ada@example.com"
        login.findViewById<TextView>(R.id.input_password).text = "Secret123!"
        login.findViewById<View>(R.id.sign_in_button).performClick()
        waitUntil { login.isFinishing }

        // The login screen's result code and intent are handed back to the places screen, the same
        // way the platform returns a result.
        shadowOf(screen).receiveResult(loginIntent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        // After login, the favorites tab replaces RegisterFragment with FavoritePlacesFragment.
        waitUntil { screen.supportFragmentManager.fragments.any { it is FavoritePlacesFragment } }
        val list = screen.tab<FavoritePlacesFragment>().list(R.id.list_view)
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }
        // placeNames skips rows without txtPlaceName, so only the one favorite place's name is
        // listed.
        assertEquals(listOf("Loop Market"), placeNames(list))
    }

    @Test
    fun aFavoriteTapOpensTheTappedPlaceEvenWhenAnOtherVendorsPlaceComesFirst() {
        logIn()
        placeDevice()
        val places = serverRule.server.list("places")
        // Moves the first two places to the end, so a different place comes first in the server's
        // data.
        repeat(2) { places.add(places.remove(0)) }
        // Adds a favorite for p3 for the same login; it must not show up in the list below.
        serverRule.server.list("favoritePlaces").add(JsonObject().apply { addProperty("loginId", 1001); addProperty("placeId", "p3") })
        val screen = Robolectric.buildActivity(PlacesFragmentActivity::class.java).setup().get()
        screen.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        val list = screen.tab<FavoritePlacesFragment>().list(R.id.list_view)
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }

        assertEquals(listOf("Loop Market"), placeNames(list))
        list.rows()[0].performClick()
        // The tapped row must open p2, the place it shows, not whichever place comes first in the
        // reordered data.
        assertEquals("p2", shadowOf(screen).nextStartedActivity.getStringExtra("placeId"))
    }

    @Test
    fun theNearbyTabShowsItsPlacesWhenALoadSucceedsAfterAnError() {
        placeDevice()
        // Keeps references to the server's own objects, so their featured flags can be cleared and
        // later set again in place.
        val featured = serverRule.server.list("places").map { it.asJsonObject }.filter { it["featured"]?.asBoolean == true }
        // With no place featured, the nearby tab's first load shows its error text.
        featured.forEach { it.addProperty("featured", false) }
        val controller = Robolectric.buildActivity(PlacesFragmentActivity::class.java).setup()
        val tab = controller.get().tab<PlacesFragment>()
        val error = tab.requireView().findViewById<TextView>(R.id.error_text_view)
        waitUntil { error.visibility == View.VISIBLE }
        assertEquals("There are no featured places.", error.text.toString())

        featured.forEach { it.addProperty("featured", true) }
        // The lifecycle round trip reloads the tab after the featured flags have been set again.
        controller.pause().stop().restart().resume()
        val list = tab.list(R.id.list_view)
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun theDealsTabsListTheCategorysDealsAndTheUsersFavoriteDeals() {
        logIn()
        placeDevice()
        val screen = Robolectric.buildActivity(PlacesFragmentActivity::class.java).setup().get()
        // Page 3 is the last tab; with the ViewPager's default of one page kept off screen on each
        // side, moving there creates both deals tabs, so both fragments can be found.
        screen.findViewById<ViewPager>(R.id.view_pager).currentItem = 3
        val deals = screen.tab<DealsFragment>().list(R.id.recycler_view)
        val favoriteDeals = screen.tab<FavoriteDealsFragment>().list(R.id.recycler_view)
        // Both lists must have loaded: two deals for the category and one favorite deal.
        waitUntil { deals.adapter?.itemCount == 2 && favoriteDeals.adapter?.itemCount == 1 }

        assertEquals(listOf("Two snacks for $3", "50 cents off a car wash"), dealTitles(deals))
        assertEquals(listOf("Two snacks for $3"), dealTitles(favoriteDeals))
    }
}
