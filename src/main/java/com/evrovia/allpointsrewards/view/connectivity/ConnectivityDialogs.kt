/*
 * Runs RxJava Single requests only after a network check, for screens that implement
 * ConnectivityHost. The transformers first run checkConnectivity on the main thread. When the
 * device is online it emits at once; otherwise it shows one blocking dialog and waits for the
 * first value the dialog's buttons push into the host's relay. The wrapped request is then
 * subscribed on the io scheduler and its result is delivered on the main thread. The dialog and
 * relay live in the host's ConnectivityState, so concurrent checks on one host share a single
 * dialog and one button press releases them all.
 */
package com.evrovia.allpointsrewards.view.connectivity

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.evrovia.allpointsrewards.model.v1Service.ConsumerResponse
import com.evrovia.allpointsrewards.model.v1Service.ConsumerService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.applyTypefaceToAlert
import com.evrovia.doublekwik.R

import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import lib.common.core.ui.text.font.FontFamily

val ConnectivityHost.activity: AppCompatActivity
    get() = connectivityMixin.activity

private val ConnectivityHost.connectivityRelay: PublishSubject<Connectivity>
    get() = connectivityMixin.connectivityRelay

private var ConnectivityHost.dialog: AlertDialog?
    get() = connectivityMixin.dialog
    set(value) {
        connectivityMixin.dialog = value
    }

fun <T> ConnectivityHost.connectivityTransformer(appFont: FontFamily? = null) = SingleTransformer<T, T> { observable ->
    checkConnectivity(appFont)
        .flatMap { observable.subscribeOn(Schedulers.io()) }
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Starting from Single.just(Unit) runs the isConnected test at subscription time rather than at
 * call time, and subscribeOn(mainThread) keeps both the test and the dialog on the UI thread.
 */
fun ConnectivityHost.checkConnectivity(appFont: FontFamily?): Single<Connectivity> = Single.just(Unit)
    .flatMap {
        if (DialogHelper.isConnected(activity)) {
            Single.just<Connectivity>(Connectivity.Online)
        } else {
            showNoConnectivityDialog(appFont)
            // The relay is a PublishSubject, so this subscription must exist before a button is
            // pressed; take(1) turns the first pushed value into this Single's success.
            connectivityRelay.take(1).singleOrError()
        }
    }
    .subscribeOn(AndroidSchedulers.mainThread())


private fun ConnectivityHost.showNoConnectivityDialog(appFont: FontFamily?) {
    // While a dialog is already showing, no second one is built, and the new caller waits on the
    // same relay.
    if (dialog?.isShowing != true) {
        dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.no_internet_connectivity))
            .setMessage(activity.getString(R.string.no_internet_connectivity_message))
            .setPositiveButton(activity.getString(R.string.try_again)) { _, _ ->
                dialog = null
                // The dialog field was cleared just above, so if the device is still offline the
                // recursive call passes the isShowing guard and shows a fresh dialog while waiting
                // callers stay pending.
                if (DialogHelper.isConnected(activity)) {
                    connectivityRelay.onNext(Connectivity.Online)
                } else {
                    showNoConnectivityDialog(appFont)
                }
            }
            .setNegativeButton(activity.getString(R.string.cancel)) { _, _ ->
                dialog = null
                connectivityRelay.onNext(Connectivity.Offline)
            }
            .setCancelable(false)
            .show()
        appFont?.let {
            dialog?.applyTypefaceToAlert(it)
        }
    }
}

fun ConnectivityHost.fetchConsumer(): Single<ConsumerResponse> {

    val consumerService = AllPointRewardsApplication.instance
        .retrofit
        .create(ConsumerService::class.java)

    return consumerService
        .getConsumer()
        .compose(connectivityTransformer())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * The hosting activity must implement ConnectivityHost, or the cast throws.
 */
fun <T> Fragment.fragmentConnectivityTransformer(appFont: FontFamily? = null) = SingleTransformer<T, T> { observable ->
    (requireActivity() as ConnectivityHost).checkConnectivity(appFont)
        .flatMap { observable.subscribeOn(Schedulers.io()) }
        .observeOn(AndroidSchedulers.mainThread())
}
