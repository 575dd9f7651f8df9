/*
 * Runs the whole V2 mobile-pay flow in one activity by swapping fragments in a single container,
 * each under the tag of its ActionName. The fragments call back through the listener interfaces it
 * implements, and the activity keeps the state they share: the login session and the ziplineKey
 * derived from it, the loaded stores and cards, and the callbacks each screen reads or triggers. A
 * welcome choice sets afterLogin before the PIN pad is shown, and a successful login runs it, so
 * stores and receipts load after a session exists. Every request goes into one CompositeDisposable
 * that onDestroy disposes.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.core.config.PumpConfig
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.model.ActivateStorePump
import com.evrovia.allpointsrewards.model.Api2ZiplineService
import com.evrovia.allpointsrewards.model.AuthToken
import com.evrovia.allpointsrewards.model.AuthTokenResponse
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.allpointsrewards.model.Pump
import com.evrovia.allpointsrewards.model.Store
import com.evrovia.allpointsrewards.model.StorePump
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.model.saveZiplineInstance
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.LoginCredentials
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.PumpSelectionListener
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.receipts.ReceiptsActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterEasyPayActivity
import com.evrovia.doublekwik.R
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationMixin
import shared.mobile.core.ui.ErrorDialogs

/**
 * The mobile-pay flow: welcome, PIN login, pick a store, a way to pay and a pump, then the
 * transaction screen (pump authorised with cancel, or the in-store codes). Receipts open after a
 * PIN login too.
 */
class MobilePayActivity : BaseActivity(), ToolbarHost, ConnectivityHost, WelcomeListener, LoginListener, MessageListener,
    TransactionListener, PumpSelectionListener, LocationAware {

    override val toolbarMixin by lazy { ToolbarMixin(this) }
    override val connectivityMixin by lazy { ConnectivityState(this) }
    override val locationMixin by lazy { LocationMixin(this) }

    val toolbar: Toolbar? get() = findViewById(R.id.toolbar)

    /** Fed by the pump picker with the pump the user tapped. */
    var pumpPickedCallback: ((Int) -> Unit)? = null

    val ziplineClient: ZiplineService by lazy { AllPointRewardsApplication.instance.retrofit.create(ZiplineService::class.java) }
    private val api2Client: Api2ZiplineService by lazy { AllPointRewardsApplication.instance.retrofit.create(Api2ZiplineService::class.java) }

    /**
     * Null until a PIN login succeeds; onTransactionSelected does nothing without it.
     */
    private var session: AuthTokenResponse? = null
    private val ziplineKey: String get() = session?.sessionID.orEmpty()
    /**
     * Only stores with at least one payable pump, each trimmed to those pumps (see loadStores).
     */
    private var stores: List<Store> = emptyList()
    private var cards: List<CardData> = emptyList()
    /**
     * Set by the welcome screen's choice to loadStores or loadReceipts and run after each accepted
     * PIN; a no-op until then.
     */
    private var afterLogin: () -> Unit = {}
    /**
     * True while a PIN check is in flight, so a second onPinComplete is ignored until doFinally
     * clears it.
     */
    private var loggingIn = false
    /**
     * Registered by the store picker through setPumpSelectedListener; pumpPickedCallback forwards
     * the picker's pump number to it.
     */
    private var pumpSelectedListener: (Int?) -> Unit = {}
    /**
     * Returned by getCallback for the message screen's button; each showMessage replaces it.
     */
    private var messageCallback: () -> Unit = {}
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_pay)
        onCreateToolbarMixin {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.mobile_pay_title)
        }
        // The up arrow goes through onBackPressed, the same path as the back key.
        toolbar?.setNavigationOnClickListener { onBackPressed() }
        show(MobilePayWelcomeFragment.newInstance(), Companion.ActionName.WELCOME)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        locationMixin.onActivityResult(requestCode, resultCode, data)
        // showWelcome is passed to ReceiptsActivity.handleResult as the action for that result.
        ReceiptsActivity.handleResult(requestCode, resultCode, data) { showWelcome() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun show(fragment: Fragment, action: Companion.ActionName) {
        // commitNow replaces the container synchronously, so the new screen is in place before the
        // caller continues; each call drops the screen before it.
        supportFragmentManager.beginTransaction().replace(R.id.mobile_pay_container, fragment, action.tag).commitNow()
    }

    private fun showWelcome() = show(MobilePayWelcomeFragment.newInstance(), Companion.ActionName.WELCOME)

    private fun showLoader(text: Int) = show(
        LoaderFragment.newInstance(Bundle().apply {
            putString("loaderText", getString(text))
            putLong("loaderTextDelayInMs", resources.getInteger(R.integer.mobile_pay_loader_text_delay_ms).toLong())
        }),
        Companion.ActionName.LOADER
    )

    private fun showMessage(message: String?, buttonText: Int, callback: () -> Unit) {
        // Stored before the fragment is created, so getCallback already returns this callback when
        // the message screen asks for it.
        messageCallback = callback
        show(MessageFragment.newInstance(Bundle().apply {
            putString("message", message)
            putString("buttonText", getString(buttonText))
        }), Companion.ActionName.MESSAGE)
    }

    /**
     * The button reads Try again and runs retry, which each caller picks: repeat its own request
     * or go back to the PIN pad.
     */
    private fun showError(error: Throwable, retry: () -> Unit) =
        showMessage(ErrorDialogs.message(this, error), R.string.try_again, retry)

    private fun showLogin(error: String?) = show(
        LoginFragment.newInstance(Bundle().apply {
            // Prefills the saved email, or null when no credentials are stored.
            putString("email", LoginCredentials.load()?.email?.email)
            putString("error", error)
        }),
        Companion.ActionName.LOGIN
    )

    override fun onWelcomeShown() {
        supportActionBar?.setTitle(R.string.mobile_pay_title)
    }

    override fun onPayClicked() {
        afterLogin = ::loadStores
        showLogin(null)
    }

    override fun onViewReceiptsClicked() {
        afterLogin = ::loadReceipts
        showLogin(null)
    }

    /**
     * The message's button runs onPayClicked, so it leads to the PIN pad with stores loaded after
     * login.
     */
    override fun onLearnMoreClicked() = showMessage(getString(R.string.mobile_pay_learn_more_message), R.string.mobile_pay_pay_now, ::onPayClicked)

    override fun getCallback(): () -> Unit = messageCallback

    /** Checks the PIN with the processor; a wrong one comes back to the PIN pad with its message. */
    override fun onPinComplete(email: String, pin: String, isCanceled: Boolean) {
        if (loggingIn) return
        loggingIn = true
        showLoader(R.string.mobile_pay_logging_in)
        // An error id of 0 means the PIN was accepted: the session id and token are saved before
        // the response goes on; any other id passes the response through unsaved. doFinally clears
        // loggingIn on success, error or disposal, and a network error's retry reopens the PIN pad
        // rather than resending the PIN.
        disposables.add(
            ziplineClient.getAuthToken("", AuthToken(email, pin, AppConfig.appVersion(), isCanceled))
                .compose(connectivityTransformer())
                .flatMap { response ->
                    if (response.error.id == 0) saveZiplineInstance(response.sessionID, response.token).toSingleDefault(response)
                    else Single.just(response)
                }
                .doFinally { loggingIn = false }
                .subscribe({ response ->
                    if (response.error.id == 0) {
                        session = response
                        afterLogin()
                    } else {
                        showLogin(response.error.message)
                    }
                }, { showError(it) { showLogin(null) } })
        )
    }

    /** The stores with a pump the processor can take a payment on, each with only those pumps; then the user's cards. */
    private fun loadStores() {
        showLoader(R.string.mobile_pay_finding_stores)
        val config = PumpConfig.fromResources()
        // Both requests must succeed, since zip fails with the first error; retry reloads both.
        // Example: a store with three pumps, one of whose status is in config.payablePumpStatuses,
        // is kept with just that pump, and a store with none is dropped.
        disposables.add(
            Single.zip(api2Client.getStores(ziplineKey), api2Client.getCards(ziplineKey), BiFunction { allStores: List<Store>, allCards: List<CardData> -> allStores to allCards })
                .compose(connectivityTransformer())
                .subscribe({ (allStores, allCards) ->
                    stores = allStores.filter { availablePumps(it, config).isNotEmpty() }
                        .map { it.copy(pumps = availablePumps(it, config)) }
                    cards = allCards
                    when {
                        // The payment card is checked before the stores, so a user without one is
                        // sent to link a card even when no store qualifies; this screen closes and
                        // the prompt gets an intent to reopen it.
                        ziplineCard() == null -> {
                            // The easy-pay prompt links a payment card (or skips), then comes back to pay.
                            startActivity(Intent(this, RegisterEasyPayActivity::class.java).putExtra(Intent.EXTRA_INTENT, newIntent(this)))
                            finish()
                        }
                        // No payable store: the message's OK closes the flow.
                        stores.isEmpty() -> showMessage(getString(R.string.mobile_pay_no_stores), R.string.ok, ::finish)
                        else -> showPickStore()
                    }
                }, { showError(it, ::loadStores) })
        )
    }

    private fun showPickStore() = show(
        MobilePayPickStoreFragment.newInstance(Bundle().apply {
            // The picker gets the filtered stores in this list's order; onPumpSelected maps the
            // pager's position back to this list by index.
            putParcelableArray("stores", stores.toTypedArray())
            putString("ziplineKey", ziplineKey)
        }),
        Companion.ActionName.PICK_STORE_ACTION
    )

    /**
     * Runs after a PIN login chosen through the receipts button; a failure offers a retry of this
     * same load.
     */
    private fun loadReceipts() {
        showLoader(R.string.mobile_pay_loading_receipts)
        disposables.add(
            api2Client.getReceipts(ziplineKey)
                .compose(connectivityTransformer())
                .subscribe({ receipts ->
                    if (receipts.isEmpty()) showMessage(getString(R.string.mobile_pay_no_receipts), R.string.ok, ::showWelcome)
                    else ReceiptsActivity.startReceipts(this, receipts)
                }, { showError(it, ::loadReceipts) })
        )
    }

    /**
     * Keeps a pump only when its status is in config.payablePumpStatuses; loadStores calls it
     * twice for each kept store.
     */
    fun availablePumps(store: Store, config: PumpConfig): List<Pump> = store.pumps.filter { it.status in config.payablePumpStatuses }

    private fun ziplineCard(): CardData? = cards.firstOrNull { it.cardType.equals(ZIPLINE_CARD_TYPE, ignoreCase = true) }

    /**
     * Falls back to a CardData carrying only the MOBILE_ID type when the user has no such card.
     */
    private fun mobileId(): CardData = cards.firstOrNull { it.cardType.equals(MOBILE_ID_CARD_TYPE, ignoreCase = true) }
        ?: CardData(cardType = MOBILE_ID_CARD_TYPE)

    /** The store's position, where the request is made. */
    private fun storeLocation(store: Store) = Location(LOCATION_PROVIDER).apply {
        latitude = store.latitude
        longitude = store.longitude
    }

    override fun setPumpSelectedListener(pumpSelectionCallback: (Int?) -> Unit) {
        pumpSelectedListener = pumpSelectionCallback
    }

    /** Opens the pump picker for the store card in front, with [pumpNumber] marked. */
    override fun onPumpSelected(pumpNumber: Int?) {
        // The store is the one at the pager's current index in stores; no pager means index 0, and
        // an index past the list returns without opening the picker.
        val store = stores.getOrNull(findViewById<ViewPager>(R.id.pager)?.currentItem ?: 0) ?: return
        // The picker's choice goes through pumpPickedCallback to the listener the store picker
        // registered last.
        pumpPickedCallback = { pumpSelectedListener(it) }
        // A null pumpNumber is passed to the picker as 0.
        SelectPumpBottomSheetFragment.show(supportFragmentManager, store.pumps.map { it.number }, pumpNumber ?: 0)
    }

    override fun onTransactionSelected(store: Store, transactionType: PayTransactionType, pumpNumber: Int?) {
        // Without a session or a payment card the choice is ignored; login sets the first and
        // loadStores loads the cards.
        val session = session ?: return
        val ziplineCard = ziplineCard() ?: return
        when (transactionType) {
            // Without a pump (a store whose point of sale is not COMMANDER), the user enters the session's code at the pump.
            PayTransactionType.PUMP -> if (pumpNumber != null) activatePump(session, store, pumpNumber, ziplineCard) else showTransaction(
                PumpCodeMobilePayRequest(session.sessionID to session.token, storeLocation(store), store, ziplineCard, mobileId())
            )
            // In-store payment has no activation step; the transaction screen gets the session
            // pair, the store's position, the payment card and the mobile id.
            PayTransactionType.STORE -> showTransaction(
                MobilePayAuthRequest(session.sessionID to session.token, storeLocation(store), store, ziplineCard, mobileId())
            )
        }
    }

    /** Asks the processor to turn the pump on for this session; its refusal is shown, and OK goes back to the stores. */
    private fun activatePump(session: AuthTokenResponse, store: Store, pump: Int, ziplineCard: CardData) {
        // Sends both the ziplineKey and the session's token. An error id of 0 moves to the
        // transaction screen with the pump number, and a network error's retry repeats the
        // activation with the same arguments.
        showLoader(R.string.mobile_pay_activating_pump)
        disposables.add(
            ziplineClient.activateStorePump(
                ziplineKey,
                ActivateStorePump(session.token, StorePump(pump, store.storeID, store.storeCode), AppConfig.appVersion())
            )
                .compose(connectivityTransformer())
                .subscribe({ response ->
                    if (response.error.id == 0) {
                        showTransaction(
                            IndexedMobilePayRequest(pump, session.sessionID to session.token, storeLocation(store), store, ziplineCard, mobileId())
                        )
                    } else {
                        showMessage(response.error.message, R.string.ok, ::showPickStore)
                    }
                }, { showError(it) { activatePump(session, store, pump, ziplineCard) } })
        )
    }

    /**
     * Replaces whatever screen is current, loader or picker, with the transaction screen for this
     * request.
     */
    private fun showTransaction(request: MobilePayRequest) = show(
        MobilePayTransactionFragment.newInstance(Bundle().apply {
            putParcelable("transaction", request)
            putString("ziplineKey", ziplineKey)
        }),
        Companion.ActionName.TRANSACTION
    )

    companion object {
        // Card types are compared ignoring case, so any casing the server sends matches.
        private const val ZIPLINE_CARD_TYPE = "zipline_payment_card"
        private const val MOBILE_ID_CARD_TYPE = "MOBILE_ID"
        private const val LOCATION_PROVIDER = "Acmepay"

        // Also handed to the easy-pay prompt in loadStores so that it can reopen this flow.
        fun newIntent(context: Context) = Intent(context, MobilePayActivity::class.java)

        /** The flow's screens, each shown under its own fragment tag. */
        enum class ActionName(val tag: String) {
            WELCOME("mobilePayWelcome"),
            LOGIN("mobilePayLogin"),
            LOADER("mobilePayLoader"),
            MESSAGE("mobilePayMessage"),
            PICK_STORE_ACTION("mobilePayPickStore"),
            TRANSACTION("mobilePayTransaction")
        }
    }
}
