/*
 * Collects an email and PIN in a non-cancelable dialog, exchanges them for an auth token, stores
 * the session, and then either activates a fuel pump or shows a code for the cashier.
 * onCreateDialog builds the form and onStart attaches authorize to the positive button. authorize
 * validates the inputs and then runs requestAuthToken, saveAuthToken and buildBaseFlow as one
 * RxJava chain, showing a progress dialog while it runs. Results go to handleCardResult and errors
 * to handleError. Every store and pump value comes from the arguments bundle that newInstance
 * fills, and a companion-level disposable holds the timer that changes the progress message.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.core.config.storeRadius
import com.evrovia.allpointsrewards.model.ActivateStorePump
import com.evrovia.allpointsrewards.model.ActivateStorePumpResponse
import com.evrovia.allpointsrewards.model.AuthToken
import com.evrovia.allpointsrewards.model.AuthTokenResponse
import com.evrovia.allpointsrewards.model.CancelCardTransaction
import com.evrovia.allpointsrewards.model.GenerateQRBitmap
import com.evrovia.allpointsrewards.model.StorePump
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.model.saveZiplineInstance
import com.evrovia.allpointsrewards.view.connectivity.fragmentConnectivityTransformer
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen.PumpTransactionCompleteActivity
import com.evrovia.allpointsrewards.view.registrationScreen.util.CardInputValidator
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.doublekwik.R
import shared.mobile.core.ui.alert
import shared.mobile.core.util.optional.Option
import lib.common.core.functional.either.Either as Result
import lib.common.core.functional.either.Either.Left as Failure
import lib.common.core.functional.either.Either.Right as Success
import lib.common.core.functional.either.unitRight
import shared.common.core.data.errors.UnknownError
import shared.common.lib.android.location.RadiusHelper
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.core.platform.logging.Ln
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Must be hosted by a PayActivity, because onCreate casts requireActivity() to it to borrow its
 * services.
 */
class PayLoginDialogFragment : DialogFragment() {

    /**
     * Used for the login request; copied from the host activity in onCreate.
     */
    private lateinit var ziplineService: ZiplineService
    /**
     * Used only for the pump activation call in activatePump.
     */
    private lateinit var ziplineService60SecondTimeout: ZiplineService

    private lateinit var dialogLayout: View
    private lateinit var emailInputLayout: TextInputLayout
    private lateinit var pinInputLayout: TextInputLayout
    private lateinit var emailInput: TextInputEditText
    private lateinit var pinInput: TextInputEditText

    /**
     * The constants are Bundle keys shared by newInstance, onCreateDialog, authorize and
     * createCompleteIntent, so a key change has to hold in all of them.
     */
    companion object Factory {
        private const val paymentCard = "paymentCard"
        private const val stationNumber = "storeNumber"
        private const val storeCode = "storeCode"
        private const val email = "email"
        private const val pumpNumber = "pumpNumber"

        private const val extraLocation = "extraLocation"
        private const val extraLocationAccuracy = "extraLocationAccuracy"
        private const val extraStoreLatitude = "extraStoreLatitude"
        private const val extraStoreLongitude = "extraStoreLongitude"

        /**
         * Lives in the companion, so it is shared by every instance of this fragment; it holds the
         * delayed pump-message subscription and is disposed when the progress ends or in
         * onDestroy.
         */
        private var disposable: Disposable? = null

        /**
         * Missing store coordinates are stored as NaN and a missing accuracy as 0, so later reads
         * never see null for these.
         */
        fun newInstance(
            location: PayActivity.Companion.Location,
            paymentCard: String?,
            pumpNumber: Int?,
            storeNumber: String?,
            storeCode: String?,
            storeLatitude: Double?,
            storeLongitude: Double?,
            email: String?,
            locationAccuracy: Float?
        ): PayLoginDialogFragment {
            val payLoginDialogFragment = PayLoginDialogFragment()
            val bundle = Bundle()

            bundle.putString(this.paymentCard, paymentCard)
            // Stored only when non-null; if it is absent, Bundle.getInt in authorize returns 0, so
            // the -1 fallback there applies only when arguments itself is null.
            pumpNumber?.let { bundle.putInt(this.pumpNumber, pumpNumber) }
            bundle.putString(stationNumber, storeNumber)
            bundle.putString(this.storeCode, storeCode)
            bundle.putString(this.email, email)

            bundle.putSerializable(extraLocation, location)
            bundle.putFloat(extraLocationAccuracy, locationAccuracy ?: 0.0f)
            bundle.putDouble(extraStoreLatitude, storeLatitude ?: Double.NaN)
            bundle.putDouble(extraStoreLongitude, storeLongitude ?: Double.NaN)

            payLoginDialogFragment.arguments = bundle

            return payLoginDialogFragment
        }

        fun show(
            activity: AppCompatActivity,
            location: PayActivity.Companion.Location,
            paymentCard: String?,
            pumpNumber: Int?,
            storeNumber: String?,
            storeCode: String?,
            storeLatitude: Double?,
            storeLongitude: Double?,
            email: String?,
            locationAccuracy: Float?
        ) {
            // Uses the fixed tag "payDialog" with the activity's support fragment manager.
            newInstance(location, paymentCard, pumpNumber, storeNumber, storeCode, storeLatitude, storeLongitude, email, locationAccuracy).show(
                    activity.supportFragmentManager, "payDialog"
                )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host activity is not a PayActivity.
        ziplineService = (requireActivity() as PayActivity).ziplineService
        ziplineService60SecondTimeout = (requireActivity() as PayActivity).ziplineService60SecondTimeout
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending "see pump display" message so it cannot fire after the fragment is
        // gone.
        disposable?.dispose()
    }

    @SuppressLint("InflateParams")
    override fun onStart() {
        super.onStart()
        // super.onStart() shows the dialog first, and only then does getButton return the real
        // positive button.
        val dialog = dialog as AlertDialog
        val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val progressDialog = ProgressDialog(requireActivity())
        progressDialog.setMessage(getString(R.string.processing_with_ellipsis))
        progressDialog.setCancelable(false)
        // Replacing the button's listener here keeps the AlertDialog from dismissing itself on
        // click, so the dialog stays open after a validation or network failure and the user can
        // retry.
        okButton.setOnClickListener { authorize(progressDialog) }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        val emailText = args?.getString(email)

        dialogLayout = requireActivity().layoutInflater.inflate(R.layout.pay_login_dialog, null)
        val textView = dialogLayout.findViewById<TextView>(R.id.text)
        emailInput = dialogLayout.findViewById(R.id.input_email)
        pinInput = dialogLayout.findViewById(R.id.input_pin)
        // Moves the focus to the PIN field, because the email field is prefilled from the
        // arguments by setupEmail.
        pinInput.requestFocus()
        emailInputLayout = dialogLayout.findViewById(R.id.input_layout_email)
        pinInputLayout = dialogLayout.findViewById(R.id.input_layout_pin)

        CardInputValidator.setupEmail(
            requireContext(), emailText, emailInput, emailInputLayout
        )
        CardInputValidator.setupPinInput(requireContext(), pinInput, pinInputLayout)

        textView.text = getString(R.string.zipline_login, getString(R.string.mobile_pay_card_name))

        // The cast is non-null, so the dialog cannot be built without the location argument that
        // newInstance always sets.
        val location = (arguments?.getSerializable(extraLocation) as PayActivity.Companion.Location)
        val positiveText = when (location) {
            PayActivity.Companion.Location.PUMP -> getString(R.string.authorize_pump)
            PayActivity.Companion.Location.STORE -> getString(R.string.authorize_payment)
        }

        return AlertDialog.Builder(requireActivity()).apply {
            setView(dialogLayout)
            // The null listener is replaced in onStart; see the note there.
            setPositiveButton(positiveText, null)
            setNegativeButton(getString(R.string.cancel), null)
            setCancelable(false)
        }.create()
    }

    /**
     * An empty first argument is passed to getAuthToken, and the final false is part of the
     * AuthToken request body.
     */
    private fun requestAuthToken(email: String, pin: String): Single<AuthTokenResponse> {
        return ziplineService.getAuthToken(
            "",
            AuthToken(email, pin, AppConfig.appVersion(), false)
        )
            .compose(fragmentConnectivityTransformer())
            .flatMap { response -> checkAuthError(response) }
    }

    private fun checkAuthError(response: AuthTokenResponse): Single<AuthTokenResponse> {
        // An error id of 0 means success; any other id becomes an ApiException carrying the server
        // message, which handleError shows in a dialog.
        return when (response.error.id) {
            0 -> Single.just(response)
            else -> Single.error(ApiException(response.error.message))
        }
    }

    private fun saveAuthToken(authToken: AuthTokenResponse): Single<AuthTokenResponse> {
        // Waits for the save to complete and then re-emits the same response, so the next step
        // still receives the token.
        return saveZiplineInstance(authToken.sessionID, authToken.token).toSingleDefault(authToken)
    }

    private fun activatePump(
        token: String,
        pumpNumber: Int,
        stationNumber: String,
        storeCode: String
    ): Single<ActivateStorePumpResponse> {
        // Same shape as requestAuthToken: connectivity handling first, then a non-zero error id
        // becomes an ApiException.
        return ziplineService60SecondTimeout.activateStorePump(
            "",
            ActivateStorePump(
                token,
                StorePump(pumpNumber, stationNumber, storeCode),
                AppConfig.appVersion()
            )
        )
            .compose(fragmentConnectivityTransformer())
            .flatMap { response -> checkPumpError(response) }
    }

    private fun checkPumpError(response: ActivateStorePumpResponse): Single<ActivateStorePumpResponse> {
        return when (response.error.id) {
            0 -> Single.just(response)
            else -> Single.error(ApiException(response.error.message))
        }
    }

    /**
     * Validation runs synchronously through Either: a failed email or PIN check returns a Left and
     * stops the chain before any network call. The network work is only subscribed, so this method
     * returns before the result arrives.
     */
    private fun authorize(progressDialog: ProgressDialog): Result<String, Unit> {
        return unitRight()
            .flatMap { CardInputValidator.validateEmail(requireActivity(), emailInput, emailInputLayout) }
            .flatMap { CardInputValidator.validatePin(requireActivity(), pinInput, pinInputLayout) }
            .flatMap {
                val location = arguments?.getSerializable(extraLocation) as PayActivity.Companion.Location
                // Falls back to -1 only when arguments is null; a missing key yields 0.
                val pumpNumber = arguments?.getInt(pumpNumber) ?: -1
                val stationNumber = arguments?.getString(stationNumber) ?: ""
                val storeCode = arguments?.getString(storeCode) ?: ""
                val email = emailInput.text.toString()
                val pin = pinInput.text.toString()
                val locationAccuracy = arguments?.getFloat(extraLocationAccuracy) ?: 0.0f
                val storeLatitude = arguments?.getDouble(extraStoreLatitude) ?: Double.NaN
                val storeLongitude = arguments?.getDouble(extraStoreLongitude) ?: Double.NaN
                // Saving the session runs on the io scheduler, then the chain switches back to the
                // main thread because buildBaseFlow uses the activity and the fragment's
                // resources.
                requestAuthToken(email, pin)
                    .observeOn(Schedulers.io())
                    .flatMap { authToken -> saveAuthToken(authToken) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { buildBaseFlow(
                        location,
                        this,
                        storeLatitude,
                        storeLongitude,
                        locationAccuracy,
                        pumpNumber,
                        stationNumber,
                        storeCode,
                        it
                    ) }
                    .compose(DialogHelper.progressTransformer({
                        // Runs when the chain starts; showing a dialog over a finishing activity
                        // is skipped.
                        if (!requireActivity().isFinishing) {
                            progressDialog.show()

                            if (location == PayActivity.Companion.Location.PUMP) {
                                // For pump flows, after this configured delay the progress text
                                // changes to point the user at the pump display, while the
                                // activation call is still running.
                                val delay = resources.getInteger(R.integer.mobile_pay_blocking_pump_message_delay_ms).toLong()
                                Observable
                                    .just(Unit)
                                    .delay(delay, TimeUnit.MILLISECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        progressDialog.setMessage(getString(R.string.please_see_pump_display_for_next_steps))
                                    },
                                        { })
                                    .let { disposable = it }
                            }
                        }
                    }, {
                        // Runs when the chain ends; hiding instead of dismissing keeps
                        // progressDialog usable for a retry, and disposing stops a message change
                        // that has not fired yet.
                        if (!requireActivity().isFinishing) {
                            progressDialog.hide()
                            disposable?.dispose()
                        } else {
                            // The finishing activity's windows go with it, so the dialog is dismissed.
                            progressDialog.dismiss()
                        }
                    }))
                    .subscribe({
                        // Receives the Result from buildBaseFlow: a Success leads to the
                        // completion screen and a Failure to the cashier-code dialog.
                        handleCardResult(
                            email,
                            this,
                            pumpNumber,
                            stationNumber,
                            storeCode,
                            it
                        )
                    }, {
                        // Errors from any step land here, including auth errors, pump errors,
                        // connectivity errors and the out-of-range check.
                        handleError(
                            this,
                            it
                        )
                    })

                // Signals only that the request was started, not that it succeeded.
                unitRight()
            }
    }

    private fun buildBaseFlow(
        location: PayActivity.Companion.Location,
        fragment: PayLoginDialogFragment,
        storeLatitude: Double,
        storeLongitude: Double,
        locationAccuracy: Float,
        pumpNumber: Int,
        stationNumber: String,
        storeCode: String,
        authToken: AuthTokenResponse
    ): Single<Result<AuthTokenResponse, AuthTokenResponse>> {
        // Only the PUMP branch needs a location fix and a pump activation; STORE wraps the token
        // right away without checking distance.
        return when (location) {
            PayActivity.Companion.Location.PUMP -> {
                // The location fix this request emits is handed to checkStoreDistance; the host
                // activity must implement LocationAware or the cast fails.
                LocationHelper.requestLocation(
                    fragment.requireActivity() as LocationAware, 60.0f, 10L
                )
                    .flatMapSingle {
                        checkStoreDistance(
                            storeLatitude,
                            storeLongitude,
                            locationAccuracy,
                            fragment,
                            authToken,
                            pumpNumber,
                            stationNumber,
                            storeCode,
                            it
                        )
                    }
            }
            // No server call is made here after login; the store path depends only on the saved
            // token.
            PayActivity.Companion.Location.STORE -> Single.just(
                storeResult(authToken)
            )
        }
    }

    private fun checkStoreDistance(
        storeLatitude: Double,
        storeLongitude: Double,
        locationAccuracy: Float,
        fragment: PayLoginDialogFragment,
        authToken: AuthTokenResponse,
        pumpNumber: Int,
        stationNumber: String,
        storeCode: String,
        location: Location
    ): Single<Result<AuthTokenResponse, AuthTokenResponse>> {
        // Location.distanceBetween writes the distance in meters into results[0], so a one-element
        // array is enough.
        val results = FloatArray(1)
        Location.distanceBetween(
            location.latitude,
            location.longitude,
            storeLatitude,
            storeLongitude,
            results
        )

        // If the store coordinates were stored as NaN, this is NaN, the comparison below is false,
        // and the out-of-range error follows. Example: a 100 m radius with accuracies of 20 and 15
        // allows up to 135 m, so 130 m activates and 140 m fails.
        val metersDistance = results[0]

        // The pump is only activated when the store radius, widened by both accuracies, covers the distance
        return if (metersDistance <= RadiusHelper.radiusMeters(
                AppConfig.storeRadius()
            ) + locationAccuracy + location.accuracy
        ) {
            // The activation response is dropped; on success the emitted value is built from the
            // auth token.
            activatePump(
                authToken.token,
                pumpNumber,
                stationNumber,
                storeCode
            ).map { pumpResult(authToken) }
        } else {
            // handleError treats this exception type specially and backs out of the activity once
            // the user taps OK.
            Single.error(
                OutOfRangeException(
                    fragment.getString(R.string.store_out_of_range)
                )
            )
        }
    }

    private fun handleCardResult(
        email: String,
        fragment: PayLoginDialogFragment,
        pumpNumber: Int,
        stationNumber: String,
        storeCode: String,
        result: Result<AuthTokenResponse, AuthTokenResponse>
    ) {
        Ln.d(email)

        when (result) {
            is Success -> {
                // Only the third and fourth components (session id and token) are used, and the
                // CancelCardTransaction built from them is passed to the completion screen.
                val (_, _, sessionId, token) = result.value
                fragment.dismiss()
                fragment.startActivity(
                    fragment.createCompleteIntent(
                        CancelCardTransaction(
                            sessionId,
                            token,
                            StorePump(pumpNumber, stationNumber, storeCode),
                            AppConfig.appVersion()
                        )
                    )
                )
                fragment.requireActivity().finish()
            }
            is Failure -> {
                // Only the token is needed here; it is shown both as text and as a QR code.
                val (_, _, _, token) = result.value
                val contents = fragment.layoutInflater.inflate(R.layout.zipline_token_instore_view, null)
                val tokenView = contents.findViewById<TextView>(R.id.token)
                val qrView = contents.findViewById<ImageView>(R.id.qr)
                tokenView.text = token
                // Builds the QR image for the token and draws it into qrView.
                GenerateQRBitmap(qrView, Color.BLACK, token).execute()
                val builder = AlertDialog.Builder(fragment.requireActivity()).apply {
                        setTitle(
                            fragment.getString(R.string.display_code_to_cashier)
                        )
                        this.setView(contents)
                        setPositiveButton(
                            fragment.getString(
                                R.string.done
                            )
                        ) { _, _ ->
                            fragment.dismiss()
                            // Finishing the host closes the pay flow once the cashier code has
                            // been shown.
                            fragment.requireActivity().finish()
                        }
                        setCancelable(false)
                    }
                builder.show()
            }
        }
    }

    private fun createCompleteIntent(cancel: CancelCardTransaction): Intent {
        // The store coordinates are read back from the arguments, so they are NaN when they were
        // not provided.
        return PumpTransactionCompleteActivity.newIntent(
            listOf("PAYATPUMP"),
            cancel,
            arguments?.getDouble(extraStoreLatitude) ?: Double.NaN,
            arguments?.getDouble(extraStoreLongitude) ?: Double.NaN
        )
    }

    private fun handleError(fragment: PayLoginDialogFragment, e: Throwable?) {
        // A null error is replaced by UnknownError, so the chain always has a value to handle.
        Option.of(e ?: UnknownError())
            .flatMap {
                when (it) {
                    is ApiException -> {
                        val builder = AlertDialog.Builder(fragment.requireActivity()).apply {
                            setMessage(it.message)
                            setPositiveButton(fragment.getString(R.string.ok), null)
                            setCancelable(false)
                        }
                        builder.show()
                        // An empty Option stops the second flatMap, so API errors are shown once
                        // and are not logged or alerted again; the form stays open for another
                        // try.
                        Option.empty<ApiException>()
                    }
                    is OutOfRangeException -> {
                        val builder = AlertDialog.Builder(fragment.requireActivity()).apply {
                            setMessage(it.message)
                            // Closing this alert triggers back on the host, so an out-of-range
                            // user leaves the pay screen.
                            setPositiveButton(fragment.getString(R.string.ok)) { _, _ ->
                                fragment.requireActivity().onBackPressed()
                            }
                            setCancelable(false)
                        }
                        builder.show()
                        Option.empty<ApiException>()
                    }
                    else -> {
                        // Any other error type continues to the logging and generic alert step.
                        Option.of(it)
                    }
                }
            }
            .flatMap {
                // Only unexpected errors reach here; they are reported and then shown through the
                // shared alert helper.
                ApiClient.logError(it)
                Option.of(it)
                    .flatMap(
                        fragment.requireActivity().alert()
                    )
            }
    }
}
