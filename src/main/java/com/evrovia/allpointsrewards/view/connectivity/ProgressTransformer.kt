package com.evrovia.allpointsrewards.view.connectivity

import android.app.Activity
import android.app.ProgressDialog
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.CompletableTransformer
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.MaybeTransformer
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Shows progress around a request, whatever the stream: [onStart] when it is subscribed, [onEnd]
 * when it ends, fails or is disposed, both on the main thread. Screens get it from
 * DialogHelper.progressTransformer.
 */
class ProgressTransformer<T>(private val onStart: () -> Unit, private val onEnd: () -> Unit) :
    SingleTransformer<T, T>, ObservableTransformer<T, T>, MaybeTransformer<T, T>, CompletableTransformer {

    override fun apply(upstream: Single<T>): SingleSource<T> =
        upstream.observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { onStart() }.doFinally(onEnd)

    override fun apply(upstream: Observable<T>): ObservableSource<T> =
        upstream.observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { onStart() }.doFinally(onEnd)

    override fun apply(upstream: Maybe<T>): MaybeSource<T> =
        upstream.observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { onStart() }.doFinally(onEnd)

    override fun apply(upstream: Completable): CompletableSource =
        upstream.observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { onStart() }.doFinally(onEnd)
}

/** A progress dialog with [message] while the request runs. */
fun <T> Activity.progressDialogTransformer(message: String): ProgressTransformer<T> {
    var dialog: ProgressDialog? = null
    return ProgressTransformer({ dialog = ProgressDialog.show(this, "", message, true) }, { dialog?.dismiss() })
}
