/*
 * Each test gets a fresh StubServer and a logged-in user from the rule, opens MobileIdActivity,
 * and polls the main looper until the screen shows a number or a dialog. The tests cover four
 * cases: the server's card shown and stored, a stored card standing in when the server fails, the
 * error closing the screen when nothing is stored, and the card table keeping one mobile-ID row.
 */
package com.evrovia.allpointsrewards.view.cardManagement

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.database.cards
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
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

/** The mobile-ID barcode screen against the server replacement, and the card it keeps on the device. */
@RunWith(RobolectricTestRunner::class)
class MobileIdTest {

    @get:Rule
    val serverRule = ServerRule { logIn() }

    private fun openMobileId(): MobileIdActivity =
        Robolectric.buildActivity(MobileIdActivity::class.java, MobileIdActivity.createIntentWithNext(null)).setup().get()

    /**
     * Null until the view exists, so waitUntil keeps polling.
     */
    private fun MobileIdActivity.shownNumber() = findViewById<TextView>(R.id.human_readable_barcode)?.text?.toString()

    @Test
    fun showsTheUsersMobileIdFromTheServerAndKeepsIt() {
        val activity = openMobileId()

        // The screen shows the number in groups, while the stored number at the end of the test
        // has no spaces.
        waitUntil { activity.shownNumber() == "2000 0000 1234 5" }
        assertEquals("All Point Rewards mobile ID", activity.findViewById<TextView>(R.id.title).text.toString())
        // By the time the number shows, the test expects the card to be in the database.
        // blockingGet waits for the read.
        val kept = AllPointRewardsApplication.instance.database.cards().getCard().blockingGet()
        assertEquals("2000000012345", kept.number)
    }

    @Test
    fun theKeptCardShowsWhenTheServerIsDown() {
        val kept = CardData(
            guid = "kept", cardType = "MOBILE_ID", description = "Kept card",
            barcode = CardData.Barcode("CODE128", "2000000099999", "2000 0000 9999 9")
        )
        AllPointRewardsApplication.instance.database.cards().saveCard(kept).blockingGet()
        // The server is set to fail with 503 before the screen asks it.
        serverRule.server.failWith = 503

        val activity = openMobileId()

        waitUntil { activity.shownNumber() == "2000 0000 9999 9" }
        // Either no dialog was shown or none is showing, because the stored card stands in for the
        // failed request.
        assertTrue(ShadowAlertDialog.getLatestDialog()?.isShowing != true)
    }

    @Test
    fun withoutAKeptCardAServerErrorIsShownAndTheScreenCloses() {
        serverRule.server.failWith = 503

        val activity = openMobileId()

        waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun theDeviceKeepsOneMobileIdCard() {
        val dao = AllPointRewardsApplication.instance.database.cards()
        // Two MOBILE_ID cards with different guids are saved one after the other.
        dao.saveCard(CardData(guid = "a", cardType = "MOBILE_ID", number = "1")).blockingGet()
        dao.saveCard(CardData(guid = "b", cardType = "MOBILE_ID", number = "2")).blockingGet()

        val rows = dao.getMobileIdPrimaryKeys().blockingGet()
        // One row is expected, pairing the first guid with the second card's number.
        assertEquals(listOf("a" to "2"), rows.map { it.guid to it.number })
    }
}
