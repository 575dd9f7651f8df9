/*
 * Shows the activated pump's number, offers to cancel the card transaction, and fills a card pager
 * with deals near the store. onCreate reads the cancel request from the intent and wires the
 * buttons. showDeals and cancelTransaction each add one request to a shared CompositeDisposable,
 * which onDestroy disposes so no result reaches a destroyed screen. newIntent packs everything the
 * screen reads, under the keys its companion defines.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core.common.functional.collections.NonEmptyList
import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.core.config.nearbyDistance
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.model.CancelCardTransaction
import com.evrovia.allpointsrewards.model.LatLng
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.model.v2Service.DealCategory
import com.evrovia.allpointsrewards.model.v2Service.V2Service
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.connectivity.progressDialogTransformer
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.DealCard
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.setUpCardPager
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.doublekwik.R
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import shared.common.lib.android.location.toMeters
import shared.mobile.core.ui.ErrorDialogs

/** The pump is on: shows the pump and the deals of the store's place, and lets the user cancel the transaction before fuelling. */
class PumpTransactionCompleteActivity : BaseActivity(), ConnectivityHost {

    override val connectivityMixin by lazy { ConnectivityState(this) }

    private val ziplineService by lazy { AllPointRewardsApplication.instance.retrofit.create(ZiplineService::class.java) }
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pump_transaction_complete)
        // Without the cancel request the screen has nothing to show or cancel, so it closes;
        // return finish() yields Unit and stops onCreate before any view is wired.
        val cancel = intent.parcelableExtra<CancelCardTransaction>(EXTRA_CANCEL) ?: return finish()
        findViewById<TextView>(R.id.pumpNumber).text = cancel.storePump.pumpNumber.toString()
        findViewById<Button>(R.id.cancel).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.cancel_pump_message)
                .setPositiveButton(R.string.yes) { _, _ -> cancelTransaction(cancel) }
                .setNegativeButton(R.string.no, null)
                .show()
        }
        findViewById<Button>(R.id.done).setOnClickListener { finish() }
        showDeals()
    }

    /** As the V2 transaction screen: the deals in the given categories of the nearest place to the store; errors are only logged. */
    private fun showDeals() {
        // Each name must match a DealCategory constant exactly, since valueOf throws
        // IllegalArgumentException on any other.
        val categories = intent.getStringArrayListExtra(EXTRA_DEAL_CATEGORIES).orEmpty().map { DealCategory.valueOf(it) }
        // No categories means no deals are wanted, so no request is made and the pager stays
        // empty.
        if (categories.isEmpty()) return
        // The retailer id is a string resource that must parse as an integer, or toInt throws
        // NumberFormatException.
        val retailer = getString(R.string.app_retailer_value).toInt()
        val v2Service = AllPointRewardsApplication.instance.retrofit.create(V2Service::class.java)
        val store = LatLng(intent.getDoubleExtra(EXTRA_STORE_LATITUDE, 0.0), intent.getDoubleExtra(EXTRA_STORE_LONGITUDE, 0.0))
        disposables.add(
            v2Service.getPlaces(retailer, store, AppConfig.nearbyDistance().toMeters(), 1)
                .flatMap { places ->
                    places.firstOrNull()?.let {
                        // categories is known to be non-empty here, so its first element and the
                        // rest make the NonEmptyList; for [A, B, C] that is of(A, B, C). Without a
                        // nearby place the chain yields an empty list instead of a deals request.
                        v2Service.getDeals(retailer, it.id.toString(), NonEmptyList.of(categories.first(), *categories.drop(1).toTypedArray()))
                    } ?: Single.just(emptyList())
                }
                .compose(connectivityTransformer())
                .subscribe({ deals ->
                    setUpCardPager(findViewById(R.id.pager), supportFragmentManager, deals.map { DealCard(getString(R.string.pump_deals), it) }, "")
                }, ApiClient::logError)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes both requests so their callbacks do not show dialogs or fill views after the
        // screen is gone.
        disposables.dispose()
    }

    /**
     * An error id of 0 means the processor accepted the cancel: the dialog says so and its OK
     * closes the screen. Any other id shows the processor's message, and OK only dismisses it, so
     * the screen stays open. The dialog cannot be dismissed without OK; network failures go to
     * ErrorDialogs.
     */
    private fun cancelTransaction(cancel: CancelCardTransaction) {
        disposables.add(
            ziplineService.cancelCardTransaction("", cancel)
                .compose(connectivityTransformer())
                .compose(progressDialogTransformer(getString(R.string.canceling_transaction_with_ellipsis)))
                .subscribe({ response ->
                    AlertDialog.Builder(this)
                        .setMessage(if (response.error.id == 0) getString(R.string.transaction_cancelled_message) else response.error.message)
                        .setPositiveButton(R.string.ok) { _, _ -> if (response.error.id == 0) finish() }
                        .setCancelable(false)
                        .show()
                }, { ErrorDialogs.show(this, it) })
        )
    }

    companion object {
        private const val EXTRA_CANCEL = "cancelTransaction"
        private const val EXTRA_DEAL_CATEGORIES = "dealCategories"
        private const val EXTRA_STORE_LATITUDE = "storeLatitude"
        private const val EXTRA_STORE_LONGITUDE = "storeLongitude"

        /**
         * Built on the application context rather than an activity, so FLAG_ACTIVITY_NEW_TASK is
         * needed to start it; the categories are copied into an ArrayList because this extra takes
         * only that type.
         */
        fun newIntent(dealCategories: List<String>, cancel: CancelCardTransaction, storeLatitude: Double, storeLongitude: Double): Intent =
            Intent(AllPointRewardsApplication.instance, PumpTransactionCompleteActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_CANCEL, cancel)
                .putStringArrayListExtra(EXTRA_DEAL_CATEGORIES, ArrayList(dealCategories))
                .putExtra(EXTRA_STORE_LATITUDE, storeLatitude)
                .putExtra(EXTRA_STORE_LONGITUDE, storeLongitude)
    }
}
