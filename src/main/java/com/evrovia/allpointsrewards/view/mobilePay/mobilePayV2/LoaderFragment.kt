/*
 * Shows an optional text on the loading screen after a delay. onCreate reads "loaderText" and
 * "loaderTextDelayInMs" from the arguments, and onViewCreated passes them to showLoaderText. That
 * method waits the delay, switches to the main thread and hands the text to animateLoaderText. One
 * disposable tracks the pending wait: each new call cancels the previous one, and onDestroyView
 * and onDestroy cancel it so the callback does not reach requireView after the view is gone.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evrovia.doublekwik.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class LoaderFragment : Fragment() {
    private var loaderText: String? = null
    /**
     * A zero delay still goes through the main-thread scheduler, so the text appears on a later
     * frame rather than at once.
     */
    private var loaderTextDelayInMs: Long = 0L
    private var disposable: Disposable? = null

    companion object {
        fun newInstance(bundle: Bundle?): LoaderFragment = LoaderFragment().apply {
            arguments = bundle
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mobile_pay_loader, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loaderText = arguments?.getString("loaderText")
        // getLong already returns 0 for a missing key, so the fallback only matters when there are
        // no arguments at all.
        loaderTextDelayInMs = arguments?.getLong("loaderTextDelayInMs") ?: 0L
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showLoaderText(loaderText, delayInMs = loaderTextDelayInMs)
    }

    /**
     * Callers may use this again later to replace the text. A null text does nothing and leaves
     * any pending text scheduled.
     */
    fun showLoaderText(text: String?, delayInMs: Long) {
        text?.let {
            // Cancels the earlier wait so only the latest text is shown.
            disposable?.dispose()
            disposable = Observable.just(Unit)
                .delay(delayInMs, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { animateLoaderText(text, it) },
                    this::ignoreError
                )
        }
    }

    // Errors are ignored; the loader text is simply not shown.
    private fun ignoreError(error: Throwable) {

    }

    private fun animateLoaderText(txt: String, unit: Unit) {
        // Runs on the main thread because of observeOn, so touching the view here is allowed.
        val tv = requireView().findViewById<TextView>(R.id.loaderText)
        tv.setTextFadeIn(txt, R.integer.mobile_pay_short_animation)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The text belongs to this view; onViewCreated starts it again for a new one.
        disposable?.dispose()
    }
}
