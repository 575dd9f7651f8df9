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
 * when it ends, fails or is disposed, both on the main thread. Screens call it by many names.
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

object LoadingTransformers {
    fun <T> withLoading(onStart: () -> Unit, onEnd: () -> Unit) = ProgressTransformer<T>(onStart, onEnd)
}

fun <T> loadingTransformer(onStart: () -> Unit, onEnd: () -> Unit) = ProgressTransformer<T>(onStart, onEnd)

fun <T> subscribeFinallyTransformer(onSubscribe: () -> Unit, doFinally: () -> Unit) = ProgressTransformer<T>(onSubscribe, doFinally)

fun <T> progressSingleTransformer(onStart: () -> Unit, onEnd: () -> Unit) = ProgressTransformer<T>(onStart, onEnd)

fun <T> progressObservableTransformer(onStart: () -> Unit, onEnd: () -> Unit) = ProgressTransformer<T>(onStart, onEnd)

fun <T> progressTransformer(onStart: () -> Unit, onEnd: () -> Unit) = ProgressTransformer<T>(onStart, onEnd)

fun <T> withRefreshing(onStart: () -> Unit, onEnd: () -> Unit) = ProgressTransformer<T>(onStart, onEnd)

fun <T> addProgressBehavior(onStart: () -> Unit, onEnd: () -> Unit) = ProgressTransformer<T>(onStart, onEnd)

fun <T> showWhileLoading(onStart: () -> Unit, onEnd: () -> Unit) = ProgressTransformer<T>(onStart, onEnd)

fun <T> withSingleRefreshingState(doOnSubscribe: () -> Unit, doAfterTerminate: () -> Unit) = ProgressTransformer<T>(doOnSubscribe, doAfterTerminate)

fun <T> withRefreshingState(doOnSubscribe: () -> Unit, doAfterTerminate: () -> Unit) = ProgressTransformer<T>(doOnSubscribe, doAfterTerminate)

/** A progress dialog with [message] while the request runs. */
fun <T> Activity.progressDialogTransformer(message: String): ProgressTransformer<T> {
    var dialog: ProgressDialog? = null
    return ProgressTransformer({ dialog = ProgressDialog.show(this, "", message, true) }, { dialog?.dismiss() })
}
