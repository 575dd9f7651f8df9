/*
 * Walks the mobile pay flows against the rule's test server, whose JSON lists of sessions,
 * transactions, receipts, accounts and favourites the tests both seed and inspect. Most tests sign
 * in, start MobilePayActivity, enter a PIN on the pad, then drive the store pager, the pump sheet
 * and the confirmation dialogs through helpers that wait for each asynchronous step before the
 * next click. The shown fragment is whatever sits in the pay container, and dialogs are read
 * through Robolectric's latest dialog. Other tests cover the older PayActivity screens, the home
 * menu item through a small host activity, and the easy pay prompt.
 */
package com.evrovia.allpointsrewards.view.mobilePay

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import android.widget.EditText
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.PayActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.bindRowTo
import com.evrovia.allpointsrewards.testing.deviceAt
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen.PumpTransactionCompleteActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.DealCardFragment
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.launcher.EmailHolder
import com.evrovia.allpointsrewards.view.launcher.GuidHolder
import com.evrovia.allpointsrewards.view.launcher.LoginCredentials
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder
import com.evrovia.allpointsrewards.view.launcher.PasswordHolder
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.LoginFragment
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MessageFragment
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayPickStoreFragment
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayTransactionFragment
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.receipts.ReceiptsActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterEasyPayActivity
import com.evrovia.doublekwik.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MobilePayFlowTest {

    @get:Rule
    val serverRule = ServerRule()

    /**
     * Set by start; activity reads through it, so a helper used before start throws on the
     * uninitialized lateinit.
     */
    private lateinit var controller: ActivityController<MobilePayActivity>
    private val activity get() = controller.get()

    private fun signIn() = LoginCredentials.save(
        LoginCredentials(LoginIdHolder("1001"), GuidHolder("g"), EmailHolder("ada@example.com"), PasswordHolder("Secret123!"))
    )

    private fun start() {
        signIn()
        controller = Robolectric.buildActivity(MobilePayActivity::class.java).setup()
    }

    /**
     * Returns null both when the container is empty and when it holds another type, so it can be
     * polled inside waitUntil.
     */
    private inline fun <reified T : Fragment> shown(): T? =
        activity.supportFragmentManager.findFragmentById(R.id.mobile_pay_container) as? T

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun enterPin(pin: String) {
        waitUntil { shown<LoginFragment>()?.view != null }
        // Each digit maps to the view whose resource name is PinPad followed by that digit, looked
        // up by name at run time.
        pin.forEach { digit -> click(activity.resources.getIdentifier("PinPad$digit", "id", activity.packageName)) }
    }

    /**
     * The objects are the server's own JSON objects, so changing one, as the cancel test does,
     * changes what the server holds.
     */
    private fun transactions() = serverRule.server.list("ziplineTransactions").map { it.asJsonObject }

    private fun storeCardView(): View {
        waitUntil { shown<MobilePayPickStoreFragment>() != null && activity.findViewById<RecyclerView>(R.id.transactionTypes)?.childCount ?: 0 > 0 }
        // The pager keeps neighbouring store pages created, so the page in front is the child
        // fragment that is both visible and marked visible to the user.
        return shown<MobilePayPickStoreFragment>()!!.childFragmentManager.fragments.first { it.isVisible && it.userVisibleHint }.requireView()
    }

    private fun logInToStores() {
        start()
        click(R.id.pay)
        // 2468 is the PIN the test server accepts; the wrong-PIN test uses another.
        enterPin("2468")
    }

    /** Pay at the pump on the store card [card]. */
    private fun payAtThePump(card: View) {
        val types = card.findViewById<RecyclerView>(R.id.transactionTypes)
        (0 until types.childCount).map { types.getChildAt(it) as Button }.first { it.text == "Pay at the pump" }.performClick()
    }

    /** The pump buttons of the pump sheet, once it shows. */
    private fun pumpButtons(): List<Button> {
        waitUntil { activity.supportFragmentManager.findFragmentByTag("SelectPumpBottomSheetMobilePayFragment") != null }
        // The sheet is found by tag, and its views live in its dialog, not in the activity.
        val sheet = activity.supportFragmentManager.findFragmentByTag("SelectPumpBottomSheetMobilePayFragment") as BottomSheetDialogFragment
        val pumps = sheet.dialog!!.findViewById<RecyclerView>(R.id.pump_numbers)
        // More than one child means at least one pump row besides the first child, which is
        // skipped below.
        waitUntil { pumps.childCount > 1 }
        // The first child of each remaining row is its pump button; for the first store this
        // yields 1, 2 and 4.
        return (1 until pumps.childCount).map { (pumps.getChildAt(it) as android.view.ViewGroup).getChildAt(0) as Button }
    }

    /** Pay at the pump at the first store, pump [pump], then Select. */
    private fun choosePump(pump: Int) {
        val card = storeCardView()
        payAtThePump(card)
        // The pump is matched by label, not position, so with pump 3 offline choosePump(4) still
        // finds pump 4.
        pumpButtons().first { it.text == "$pump" }.performClick()
        val selection = card.findViewById<TextView>(R.id.pumpSelection)
        // The card's selection text confirms the pick before Select is pressed.
        waitUntil { selection.text == "Pump $pump" }
        card.findViewById<Button>(R.id.selected).performClick()
    }

    /**
     * Null when no dialog has shown or the latest is not an AppCompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    private fun dialogText() = latestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun confirm(text: String) {
        // Waiting for the exact message keeps a dialog left from an earlier step from being
        // confirmed by mistake.
        waitUntil { latestDialog()?.isShowing == true && dialogText() == text }
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun rightPinListsStoresWithPayablePumps() {
        logInToStores()
        storeCardView()
        val pager = shown<MobilePayPickStoreFragment>()!!.requireView().findViewById<ViewPager>(R.id.pager)
        // the store whose only pump is offline is left out
        assertEquals(2, pager.adapter!!.count)
        // The session token is stored in the default shared preferences file, which is named after
        // the package.
        assertTrue(activity.getSharedPreferences("${activity.packageName}_preferences", 0).getString("zipline_token", null) != null)
    }

    @Test
    fun wrongPinComesBackToThePadWithTheServersMessage() {
        start()
        click(R.id.pay)
        enterPin("1111")
        // The server's message comes back to a fresh LoginFragment through its arguments.
        waitUntil { shown<LoginFragment>()?.arguments?.getString("error") != null }
        assertEquals("The PIN is incorrect.", shown<LoginFragment>()!!.arguments!!.getString("error"))
        // A refused PIN leaves the server's session list empty.
        assertTrue(serverRule.server.list("ziplineSessions").size() == 0)
    }

    @Test
    fun pickStoreAndPumpThenActivateRecordsTheTransaction() {
        logInToStores()
        choosePump(2)
        waitUntil { shown<MobilePayTransactionFragment>()?.view != null }
        // single fails if the flow posted more than one transaction.
        val transaction = transactions().single()
        assertEquals("1042", transaction["storeID"].asString)
        assertEquals(2, transaction["pumpNumber"].asInt)
        assertEquals("ACTIVE", transaction["status"].asString)
        waitUntil { activity.findViewById<TextView>(R.id.pumpNumber)?.text == "2" }
    }

    @Test
    fun thePumpSheetOffersOnlyTheAvailablePumps() {
        logInToStores()
        payAtThePump(storeCardView())
        // pump 3 of the first store is offline
        assertEquals(listOf("1", "2", "4"), pumpButtons().map { it.text.toString() })
    }

    /**
     * Only favourites of login 1001, the id signIn saves, are counted, as deal ids.
     */
    private fun favoriteDeals() = serverRule.server.list("favoriteDeals").map { it.asJsonObject }
        .filter { it["loginId"].asLong == 1001L }.map { it["dealId"].asString }

    /** Runs the service the app last started, with its intent, as Android would. */
    private fun runStartedService() {
        // nextStartedService removes the intent it returns, so each heart click needs exactly one
        // call.
        val intent = shadowOf(activity).nextStartedService
        assertEquals(PostFavoriteForOfferIntentService::class.java.name, intent.component!!.className)
        // The shadow only records started services, so the test runs the service itself with the
        // recorded intent.
        Robolectric.buildIntentService(PostFavoriteForOfferIntentService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun theTransactionScreenShowsTheStoresDealsAndTheHeartKeepsTheFavourite() {
        logInToStores()
        choosePump(2)
        waitUntil { shown<MobilePayTransactionFragment>()?.view?.findViewById<ViewPager>(R.id.pager)?.adapter?.count == 2 }
        // Moving to the second page brings the deal card into view; the child fragments hold
        // exactly one DealCardFragment.
        shown<MobilePayTransactionFragment>()!!.requireView().findViewById<ViewPager>(R.id.pager).currentItem = 1
        val deal = shown<MobilePayTransactionFragment>()!!.childFragmentManager.fragments.filterIsInstance<DealCardFragment>().single()
        waitUntil { deal.view != null }
        val heart = deal.requireView().findViewById<View>(R.id.heart)

        // The first click adds d1 to the favourites and the second removes it; each click reaches
        // the server only through the started service.
        heart.performClick()
        runStartedService()
        waitUntil { "d1" in favoriteDeals() }
        heart.performClick()
        runStartedService()
        waitUntil { "d1" !in favoriteDeals() }
    }

    @Test
    fun payAtThePumpOfAStoreTheAppCannotTurnOnShowsTheCodeToEnter() {
        logInToStores()
        storeCardView()
        // the second store's point of sale is not COMMANDER
        shown<MobilePayPickStoreFragment>()!!.requireView().findViewById<ViewPager>(R.id.pager).currentItem = 1
        // The card is looked up again because the page in front changed.
        val card = storeCardView()
        payAtThePump(card)
        // Select is pressed without picking a pump.
        card.findViewById<Button>(R.id.selected).performClick()

        waitUntil { activity.findViewById<android.view.ViewGroup>(R.id.token)?.childCount ?: 0 > 0 }
        val digits = activity.findViewById<android.view.ViewGroup>(R.id.token)
            .let { row -> (0 until row.childCount).joinToString("") { (row.getChildAt(it) as TextView).text } }
        assertEquals(serverRule.server.list("ziplineSessions")[0].asJsonObject["token"].asString, digits)
        // No pump transaction is recorded for this store.
        assertTrue(transactions().isEmpty())
    }

    @Test
    fun aBusyPumpIsRefusedWithTheServersMessage() {
        logInToStores()
        // Seeds an active transaction from another session on pump 2 of store 1042, the first
        // store, before the user picks that pump.
        serverRule.server.list("ziplineTransactions").add(JsonObject().apply {
            addProperty("sessionID", "other"); addProperty("email", "x"); addProperty("storeID", "1042")
            addProperty("pumpNumber", 2); addProperty("status", "ACTIVE")
        })
        choosePump(2)
        waitUntil { shown<MessageFragment>()?.view != null }
        assertEquals("Pump 2 is not available.", activity.findViewById<TextView>(R.id.tv_message).text.toString())
        // Still one transaction, the seeded one; the refused pick added none.
        assertEquals(1, transactions().size)
        click(R.id.btn_action)
        // The message's action button returns to the store list.
        assertTrue(shown<MobilePayPickStoreFragment>() != null)
    }

    @Test
    fun cancelEndsTheTransaction() {
        logInToStores()
        choosePump(4)
        waitUntil { activity.findViewById<View>(R.id.cancel) != null }
        click(R.id.cancel)
        // The first dialog asks and the second reports; between them the server marks the
        // transaction CANCELLED.
        confirm("Cancel this pump transaction?")
        waitUntil { transactions().single()["status"].asString == "CANCELLED" }
        confirm("Your pump transaction was cancelled.")
        // Confirming the report finishes the activity.
        waitUntil { activity.isFinishing }
    }

    @Test
    fun cancelOfAnEndedTransactionShowsTheServersMessage() {
        logInToStores()
        choosePump(1)
        waitUntil { activity.findViewById<View>(R.id.cancel) != null }
        // Ends the transaction on the server without the app's knowledge, through the live JSON
        // object.
        transactions().single().addProperty("status", "CANCELLED")
        click(R.id.cancel)
        confirm("Cancel this pump transaction?")
        waitUntil { dialogText() == "There is no transaction to cancel on this pump." }
        // The server's refusal keeps the pay screen open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun receiptsListTheUsersPurchases() {
        // The receipt at index 1 loses its total before the app downloads receipts.
        serverRule.server.list("ziplineReceipts")[1].asJsonObject.remove("total")
        start()
        click(R.id.viewReceipts)
        enterPin("2468")
        // The receipts screen is started for a result, so it is read from the for-result queue.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ReceiptsActivity::class.java.name, intent.component!!.className)
        val receipts = Robolectric.buildActivity(ReceiptsActivity::class.java, intent).setup().get()
        val list = receipts.findViewById<RecyclerView>(R.id.receipts)
        // Rows appear only after the download, so the test waits for both children.
        waitUntil { list.childCount == 2 }
        val first = list.getChildAt(0)
        assertEquals("Lakeshore Fuel", first.findViewById<TextView>(R.id.placeName).text.toString())
        assertEquals("$42.17", first.findViewById<TextView>(R.id.receiptTotal).text.toString())
        assertEquals("Nov 30, 2026 8:15 AM", first.findViewById<TextView>(R.id.receiptDateTime).text.toString())
        assertEquals("Wacker Gas & Go", list.getChildAt(1).findViewById<TextView>(R.id.placeName).text.toString())

        // The first row reused for the receipt without a total shows none.
        list.bindRowTo(first, 1)
        // The empty text shows that the total left by the earlier binding was cleared.
        assertEquals("", first.findViewById<TextView>(R.id.receiptTotal).text.toString())
    }

    /** The V1 pay screen at Lakeshore Fuel's [location] ([pump] at the pump), its PIN dialog answered: the screen and that dialog. */
    private fun payWithPin(location: PayActivity.Companion.Location, pump: Int?): Pair<PayActivity, AlertDialog> {
        signIn()
        val intent = PayActivity.newIntent(
            org.robolectric.RuntimeEnvironment.getApplication(), location, "card", pump, "1042", "LSF",
            41.8853, -87.6216, "ada@example.com", 5f
        )
        val pay = Robolectric.buildActivity(PayActivity::class.java, intent).setup().get()
        // The PIN dialog belongs to the DialogFragment tagged payDialog; typing waits until that
        // dialog shows.
        waitUntil { (pay.supportFragmentManager.findFragmentByTag("payDialog") as? DialogFragment)?.dialog?.isShowing == true }
        val login = (pay.supportFragmentManager.findFragmentByTag("payDialog") as DialogFragment).dialog as AlertDialog
        login.findViewById<EditText>(R.id.input_pin)!!.setText("2468")
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The login dialog is returned so callers can tell it apart from later dialogs.
        return pay to login
    }

    @Test
    fun payInTheStoreShowsTheCashierTheSessionsCode() {
        val login = payWithPin(PayActivity.Companion.Location.STORE, null).second
        // Skips the login dialog and any dialog whose token text is still empty.
        waitUntil { latestDialog().let { it !== login && it?.findViewById<TextView>(R.id.token)?.text?.isNotEmpty() == true } }
        val token = serverRule.server.list("ziplineSessions")[0].asJsonObject["token"].asString
        assertEquals(token, latestDialog()!!.findViewById<TextView>(R.id.token)!!.text.toString())
    }

    @Test
    fun theV1PumpScreenShowsTheStoresDealsOnceThePumpIsOn() {
        // Places the device at the same coordinates passed to newIntent below.
        deviceAt(41.8853, -87.6216)
        val pay = payWithPin(PayActivity.Companion.Location.PUMP, 2).first

        // the dialog asks for a fresh fix, as accurate as 60 m, at the store
        val locations = pay.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
        var complete: android.content.Intent? = null
        // Each pass feeds a new GPS fix with the current time and 5 m accuracy, then checks for a
        // started activity, so a fix is on hand whenever the app starts listening.
        waitUntil {
            shadowOf(locations).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
                latitude = 41.8853; longitude = -87.6216; accuracy = 5f; time = System.currentTimeMillis()
            })
            complete = shadowOf(pay).nextStartedActivity
            complete != null
        }
        assertEquals(PumpTransactionCompleteActivity::class.java.name, complete!!.component!!.className)
        val screen = Robolectric.buildActivity(PumpTransactionCompleteActivity::class.java, complete).setup().get()
        // The store's one deal fills the pager and is the screen's only fragment.
        waitUntil { screen.findViewById<ViewPager>(R.id.pager).adapter?.count == 1 }
        assertTrue(screen.supportFragmentManager.fragments.single() is DealCardFragment)
    }

    /**
     * A minimal host that forwards menu and lifecycle calls to MobilePayDialogs, so the home pay
     * item can be tested on its own.
     */
    class HomeActivity : AppCompatActivity(), MobilePayToolbarHost {
        override lateinit var mobilePayToolbarMixin: MobilePayToolbarMixin
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The mixin is built after super.onCreate and receives the activity.
            mobilePayToolbarMixin = MobilePayToolbarMixin(this)
        }

        override fun onCreateOptionsMenu(menu: Menu): Boolean {
            MobilePayDialogs.onCreateOptionsMenu(this, menu)
            return true
        }

        override fun onOptionsItemSelected(item: android.view.MenuItem) =
            MobilePayDialogs.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item)

        override fun onPause() {
            super.onPause()
            MobilePayDialogs.onPause(this)
        }

        override fun onResume() {
            super.onResume()
            MobilePayDialogs.onResume(this)
        }
    }

    @Test
    fun homePayItemOpensThePayFlowForALoggedInUser() {
        signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Builds the options menu straight into a MenuBuilder, so the item can be read without a
        // toolbar.
        val menu = MenuBuilder(home).also { home.onCreateOptionsMenu(it) }
        val item = menu.findItem(R.id.action_mobile_pay)
        assertTrue(item.isVisible)
        // true means MobilePayDialogs handled the item.
        assertTrue(home.onOptionsItemSelected(item))
        assertEquals(MobilePayActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun homePayItemIsHiddenWithoutAUser() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val menu = MenuBuilder(home).also { home.onCreateOptionsMenu(it) }
        // Without saved credentials the item is in the menu but hidden.
        assertFalse(menu.findItem(R.id.action_mobile_pay).isVisible)
    }

    @Test
    fun noPaymentCardOpensTheEasyPayPromptWhoseSkipComesBackToPay() {
        // Strips every card of type zipline_payment_card from the first account, leaving the user
        // without a payment card.
        serverRule.server.list("ziplineAccounts").first().asJsonObject.getAsJsonArray("cards")
            .removeAll { it.asJsonObject["cardType"].asString == "zipline_payment_card" }
        logInToStores()
        // With no payment card the pay activity finishes itself and starts the easy pay prompt.
        waitUntil { activity.isFinishing }
        val prompt = shadowOf(activity).nextStartedActivity
        assertEquals(RegisterEasyPayActivity::class.java.name, prompt.component!!.className)
        val easyPay = Robolectric.buildActivity(RegisterEasyPayActivity::class.java, prompt).setup().get()
        easyPay.findViewById<View>(R.id.skip_button).performClick()
        // Skip starts the pay flow again.
        assertEquals(MobilePayActivity::class.java.name, shadowOf(easyPay).nextStartedActivity.component!!.className)
    }
}
