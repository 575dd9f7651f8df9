package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.model.CancelCardTransaction
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.connectivity.progressDialogTransformer
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.doublekwik.R
import io.reactivex.disposables.CompositeDisposable
import shared.mobile.core.ui.ErrorDialogs

/** The pump is on: shows the pump, and lets the user cancel the transaction before fuelling. */
class PumpTransactionCompleteActivity : BaseActivity(), ConnectivityHost {

    override val connectivityMixin by lazy { ConnectivityState(this) }

    private val ziplineService by lazy { AllPointRewardsApplication.instance.retrofit.create(ZiplineService::class.java) }
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pump_transaction_complete)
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
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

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

        fun newIntent(dealCategories: List<String>, cancel: CancelCardTransaction, storeLatitude: Double, storeLongitude: Double): Intent =
            Intent(AllPointRewardsApplication.instance, PumpTransactionCompleteActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_CANCEL, cancel)
                .putStringArrayListExtra(EXTRA_DEAL_CATEGORIES, ArrayList(dealCategories))
                .putExtra(EXTRA_STORE_LATITUDE, storeLatitude)
                .putExtra(EXTRA_STORE_LONGITUDE, storeLongitude)
    }
}
