/*
 * Shows a pump card and lets the user cancel its card transaction. Each tap pushes a new chain
 * into onClickSubject, and switchOnNext subscribes only to the newest one, disposing the previous
 * attempt. A chain runs confirm dialog, server cancel call with connectivity and progress
 * handling, error-id check, then a cancelled dialog whose OK leaves the screen; any error becomes
 * an error dialog and an empty result. onCreate must run before any tap because it creates the
 * subject and subscription, which onDestroy disposes.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.model.CancelCardTransactionResponse
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.connectivity.progressDialogTransformer
import com.evrovia.allpointsrewards.view.connectivity.showMessageDialog
import com.evrovia.allpointsrewards.view.connectivity.fragmentConnectivityTransformer
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.CancelTransactionException
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.applyTypefaceToAlert
import com.evrovia.doublekwik.R
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.orNull
import shared.mobile.core.ui.ErrorDialogs
import shared.mobile.core.ui.errorHandler
import lib.common.core.ui.text.font.FontFamily as Font
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.subjects.PublishSubject

class CancelPumpFragment : Fragment() {

  /**
   * Taken from the "ziplineKey" argument, or an empty string when that argument is absent.
   */
  private lateinit var ziplineKey: String

  private var pumpCard: CancelCardItem? = null
  private lateinit var titleView: TextView
  private lateinit var messageView: TextView
  private lateinit var pumpNumberView: TextView

  /**
   * Each element is one whole cancel attempt, not a click event, so a newer attempt can replace an
   * older one.
   */
  private lateinit var onClickSubject : PublishSubject<Observable<Unit>>
  private lateinit var onCreateDisposable : Disposable

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_pump_page_mobile_pay, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Without a card the text views are not bound.
    val pumpCard = pumpCard ?: return

    titleView = view.findViewById<TextView>(R.id.title)!!
    titleView.text = pumpCard.title

    messageView = view.findViewById<TextView>(R.id.message)!!
    messageView.text = pumpCard.message

    pumpNumberView = view.findViewById<TextView>(R.id.pumpNumber)!!
    pumpNumberView.text = pumpCard.pumpNumber.toString()
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // The cast result is unused; it only throws if the host is not a MobilePayActivity.
    requireActivity() as MobilePayActivity

    // The listener is set here, where the fragment's view already exists because onViewCreated has
    // run.
    val cancelButton = view?.findViewById<Button>(R.id.cancel)!!
    cancelButton.setOnClickListener(this::onCancelClicked)
  }

  private fun onCancelClicked(view: View) {
    // A second tap replaces any attempt still running, and disposing that attempt also closes its
    // confirm dialog.
    onClickSubject.onNext(createCancelObservable())
  }

  /**
   * Yes emits Unit and lets the chain continue; No or a dismissal completes the Maybe empty, so no
   * request is sent. The dismiss that follows Yes is ignored because a Maybe accepts only one
   * terminal signal.
   */
  private fun showCancelConfirm(observableEmitter: MaybeEmitter<Unit>) {
    val alertDialog = AlertDialog.Builder(requireActivity())
        .setMessage(getString(R.string.cancel_pump_message))
        .setPositiveButton(getString(R.string.yes)) { _, _ ->
          observableEmitter.onSuccess(Unit)
        }
        .setNegativeButton(getText(R.string.no), null)
        .setOnDismissListener { observableEmitter.onComplete() }
        .show()
        .apply { applyTypefaceToAlert(Font.MONTSERRAT) }

    // Disposing the chain, for example on a newer tap or in onDestroy, closes the dialog.
    observableEmitter.setCancellable { alertDialog.dismiss() }
  }

  /**
   * The Unit is only a trigger; ziplineKey and the card's cancelPump identify the transaction,
   * connectivity handling is applied before toMaybe, and the progress dialog shows while the call
   * runs.
   */
  private fun requestCancelTransaction(unit: Unit): Maybe<CancelCardTransactionResponse> {
    val ziplineActivity = requireActivity() as MobilePayActivity
    val ziplineService = ziplineActivity.ziplineClient
    return ziplineService.cancelCardTransaction(ziplineKey, pumpCard!!.cancelPump)
        .compose(fragmentConnectivityTransformer(Font.MONTSERRAT))
        .toMaybe()
        .compose(DialogHelper.progressDialogTransformer(requireActivity(), getString(R.string.canceling_transaction_with_ellipsis), Font.MONTSERRAT))
  }

  private fun checkCancelResponse(response: CancelCardTransactionResponse): Maybe<CancelCardTransactionResponse> {
    // An error id of 0 means success. Any other value becomes a CancelTransactionException
    // carrying the server message, which handleCancelError then shows.
    val result = if (response.error.id == 0) {
      Single.just(response)
    } else {
      Single.error<CancelCardTransactionResponse>(CancelTransactionException(response.error.message))
    }
    return result.toMaybe()
  }

  /**
   * The dialog is the only effect; returning an empty Maybe ends the chain without an emission. It
   * cannot be cancelled, so only OK closes it.
   */
  private fun showCancelledMessage(response: CancelCardTransactionResponse): Maybe<Unit> {
    val alertDialog = AlertDialog.Builder(requireActivity())
        .setMessage(getString(R.string.transaction_cancelled_message))
        .setPositiveButton(getString(R.string.ok), this::onCancelledOk)
        .setCancelable(false)
        .show()
    alertDialog.applyTypefaceToAlert(Font.MONTSERRAT)
    return Maybe.empty<Unit>()
  }

  private fun onCancelledOk(dialogInterface: DialogInterface, buttonPosition: Int) {
    // Leaving through the back action closes this screen once the cancellation is confirmed.
    requireActivity().onBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    pumpCard = arguments?.getParcelable("pumpCard")
    ziplineKey = arguments?.getString("ziplineKey") ?: ""

    onClickSubject = PublishSubject.create()
    // Errors in each attempt are turned into empty results by onErrorResumeNext before they reach
    // this subscribe, which has no error callback.
    onCreateDisposable = Observable.switchOnNext(onClickSubject).subscribe()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Disposing also ends any attempt in progress, closing an open confirm dialog.
    onCreateDisposable.dispose()
  }

  /**
   * The error is handed to ErrorDialogs.errorHandler along with a way to show a message dialog;
   * the attempt then ends empty so later taps still work.
   */
  private fun handleCancelError(error: Throwable): Maybe<Unit> {
    val errorResult = Option.of(error)
    val handleError = ErrorDialogs.errorHandler(requireActivity(), {
      message: String, onDismiss: () -> Unit -> DialogHelper.showMessageDialog(requireActivity(), message, onDismiss, Font.MONTSERRAT) })
    errorResult.orNull()?.let(handleError) ?: Option.empty()
    return Maybe.empty()
  }

  private fun createCancelObservable(): Observable<Unit> {
    // The chain subscribes on the main thread because showCancelConfirm builds a dialog; an error
    // at any step after it goes to handleCancelError.
    return Maybe.create<Unit>(this::showCancelConfirm)
        .subscribeOn(AndroidSchedulers.mainThread())
        .flatMap(this::requestCancelTransaction)
        .flatMap(this::checkCancelResponse)
        .flatMap(this::showCancelledMessage)
        .onErrorResumeNext(Function { error: Throwable -> handleCancelError(error) })
        .toObservable()
  }

  companion object {
    fun newInstance(pump: CancelCardItem, key: String): CancelPumpFragment {
      return CancelPumpFragment().apply {
        arguments = Bundle().apply {
          putParcelable("pumpCard", pump)
          putString("ziplineKey", key)
        }
      }
    }
  }
}
