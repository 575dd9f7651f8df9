/*
 * Shows a dialog where the user types a code and redeems it. Button taps and the keyboard Done
 * action merge into one stream, which an in-progress flag filters; each tap becomes a request
 * wrapped in the fragment connectivity check. While a request runs, the button cross-fades into a
 * progress bar. A 404 shows an inline error and other failures an error dialog, and retry
 * resubscribes so the next tap works. Success dismisses the dialog and shows a confirmation.
 */
package com.evrovia.allpointsrewards.view.redeem

import android.animation.Animator
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.view.clicks
import com.evrovia.allpointsrewards.view.connectivity.fragmentConnectivityTransformer
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.GuidHolder
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.animateTextColor
import com.evrovia.doublekwik.R

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import shared.common.core.data.errors.UnknownError as GenericException
import shared.lib.core.util.result.Result
import shared.lib.core.util.result.errorOrNull
import shared.mobile.core.ui.errorDialogHandler

import retrofit2.HttpException

class RedeemCodeDialog : DialogFragment() {

    /**
     * Built on the first redeem from the shared application Retrofit instance.
     */
    private val api by lazy {
        AllPointRewardsApplication.instance.retrofit.create(RedeemApi::class.java)
    }
    private var redeemDisposable: Disposable? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = requireActivity().layoutInflater.inflate(R.layout.dialog_redeem_code, null)
        val codeField = dialogView.findViewById<EditText>(R.id.input_code)
        val redeem = dialogView.findViewById<Button>(R.id.redeem)
        val loader = dialogView.findViewById<ProgressBar>(R.id.loader)
        val codeFieldLayout = dialogView.findViewById<TextInputLayout>(R.id.input_layout_code)
        val cancel = dialogView.findViewById<Button>(R.id.cancel)

        // Carries Done presses into the same pipeline as button clicks.
        val keyboardActions = PublishSubject.create<Unit>()

        cancel.setOnClickListener {
            dialog?.dismiss()
        }

        // Done is always consumed but forwarded only while the button is enabled, so blank input
        // never reaches the request.
        codeField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (redeem.isEnabled) {
                    keyboardActions.onNext(Unit)
                }
                true
            } else false
        }

        codeField.addTextChangedListener(RedeemButtonWatcher(redeem))

        // Captured by the stream lambdas, this flag blocks extra taps while a request is
        // outstanding. It is reset only on failure, because success closes the dialog.
        var inProgress = false

        redeemDisposable = Observable.merge(redeem.clicks(), keyboardActions)
            .filter { !inProgress }
            .doOnNext {
                inProgress = true
                codeFieldLayout.error = null
                crossFade(loader, redeem)
            }
            .flatMap {
                // The code is trimmed, matching the watcher's emptiness test; GuidHolder must
                // already hold a guid, or the !! throws.
                api.redeemCode(getString(R.string.app_retailer_value), GuidHolder.instance?.guid!!, codeField.text.toString().trim())
                    .compose(fragmentConnectivityTransformer())
                    .toObservable()
            }
            .doOnError { throwable ->
                inProgress = false
                // On failure, the flag is cleared and the progress bar swaps back to the button
                // before the error is reported.
                crossFade(redeem, loader)
                // A 404 is shown under the field as an invalid code; every other error, including
                // other HTTP codes, goes to the shared error dialog.
                if (throwable is HttpException && throwable.code() == 404) {
                    codeFieldLayout.error = getString(R.string.code_not_valid)
                } else {
                    // Shows the failure in one error dialog
                    val error = Result.error(throwable ?: GenericException())
                    val dialogHandler = errorDialogHandler(requireActivity())
                    error.errorOrNull()?.let { dialogHandler(it) } ?: Result.empty()
                }
            }
            // Resubscribe after a failure so the user can try another code
            .retry()
            .subscribe {
                // Reached only on success, since retry keeps errors from reaching the subscriber.
                dialog?.dismiss()
                AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.code_redeemed_with_exclamation)
                    .setPositiveButton(getString(R.string.ok), null)
                    .show()
            }

        return AlertDialog.Builder(requireActivity())
            .setTitle(getString(R.string.redeem_code))
            .setView(dialogView)
            .create()
    }

    /**
     * Fades view in from fully transparent while goneView fades out and is set GONE at the end;
     * the two views swap roles between calls.
     */
    private fun crossFade(view: View, goneView: View) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        view.alpha = 0f
        view.visibility = View.VISIBLE

        // setListener(null) removes any FadeOutListener an earlier cross-fade left on this view,
        // which would otherwise hide it again when this fade-in ends.
        view.animate()
            .alpha(1f)
            .setDuration(shortAnimTime.toLong())
            .setListener(null)

        goneView.animate()
            .alpha(0f)
            .setDuration(shortAnimTime.toLong())
            .setListener(FadeOutListener(goneView))
    }

    /**
     * Hides the view only once its fade has finished, so it stays visible during the animation.
     */
    class FadeOutListener(private val goneView: View) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
            goneView.visibility = View.GONE
        }
    }

    /**
     * Enables the button only when the trimmed text is non-empty; for example, "  " leaves it
     * disabled with the black_37 color.
     */
    class RedeemButtonWatcher(private val button: Button) : TextWatcher {

        override fun afterTextChanged(editable: Editable?) {}
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            val text = charSequence?.trim()
            val hasText = !text.isNullOrEmpty()
            val color = if (hasText) R.color.primary else R.color.black_37
            button.isEnabled = hasText
            button.animateTextColor(color, android.R.integer.config_shortAnimTime)
        }
    }

    /**
     * Disposing here ends the click subscription, which holds the views captured in
     * onCreateDialog.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        redeemDisposable?.dispose()
    }
}
