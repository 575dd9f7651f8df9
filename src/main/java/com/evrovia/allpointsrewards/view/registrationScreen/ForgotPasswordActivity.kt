/*
 * Runs the forgot-password screen: it takes an optional email from the launching intent, prefills
 * the email field, and on button press posts a password recovery request through a
 * Retrofit-created CommonService. The request passes through the connectivity transformer and a
 * progress-dialog transformer, and its result is observed on the main thread. A response is shown
 * in an alert that closes the screen when dismissed, while failures go to the shared error
 * handler. Every subscription is collected in one CompositeDisposable, which is created in
 * onCreate and disposed in onDestroy.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.doublekwik.R
import com.evrovia.allpointsrewards.model.v1Service.CommonService
import com.evrovia.allpointsrewards.model.v1Service.RecoverPasswordBody
import com.evrovia.allpointsrewards.model.v1Service.RecoverPasswordResponse
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.registrationScreen.util.CardInputValidator

import shared.common.core.data.errors.UnknownError
import shared.lib.core.util.result.Result as Outcome
import shared.lib.core.util.result.errorOrNull
import shared.common.core.functional.status.Status
import shared.common.core.functional.status.StatusSource
import shared.mobile.core.ui.handler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.forgot_password_activity.*

import retrofit2.Retrofit

class ForgotPasswordActivity : AppCompatActivity(), ToolbarHost, ConnectivityHost {

    /**
     * These lateinit properties are set in onCreate; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var connectivityMixin: ConnectivityState
    private lateinit var retrofit: Retrofit
    private lateinit var compositeDisposable: CompositeDisposable

    companion object {
        /**
         * Builds the intent from the application instance rather than from a caller context; the
         * email is stored under the "validEmail" key that onCreate reads back, and a null email
         * reads back as null.
         */
        fun newIntent(email: String?): Intent {
            return Intent(
                AllPointRewardsApplication
                    .instance, ForgotPasswordActivity::class.java
            )
                .putExtra("validEmail", email)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forgot_password_activity)
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin {
            setTitle(getString(R.string.forgot_password))
        }
        connectivityMixin = ConnectivityState(this)

        retrofit = AllPointRewardsApplication.instance.retrofit
        compositeDisposable = CompositeDisposable()

        // Null when the extra was absent; it is passed unchanged to CardInputValidator.setupEmail
        // together with the field and its layout.
        val validEmail = intent.getStringExtra("validEmail")

        CardInputValidator.setupEmail(
            this,
            validEmail,
            input_email, input_layout_email
        )
        input_email.requestFocus()

        // Each press starts a separate request, and earlier ones keep running until they finish or
        // the screen is destroyed.
        forgotPasswordButton.setOnClickListener {
            requestPasswordReset()
        }
        AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(
            FirebaseAnalytics.Event.SELECT_CONTENT, Bundle().apply {
                putString(
                    FirebaseAnalytics.Param.CONTENT_TYPE,
                    "forgot_password"
                )
            }
        )
    }

    override fun onDestroy() {
        // A request still running when the screen closes must not show its outcome on it.
        compositeDisposable.dispose()
        super.onDestroy()
    }

    private fun requestPasswordReset() {
        // Returns without sending anything while StatusSource reports Idle; only the Ready case
        // goes on to build the request.
        val recoverPasswordRequest = when (val status = StatusSource.current()) {
            is Status.Idle -> return

            is Status.Ready -> status.value
        }

        // A null text becomes an empty string, so the body is never built with a null email.
        val email = input_email.text?.toString().orEmpty()

        // A service proxy is created on each press from the application's shared Retrofit
        // instance.
        val recoverPasswordService = retrofit.create(CommonService::class.java)

        // Shared by the show and hide callbacks below; it stays null until the show callback runs,
        // which is why the hide callback uses a safe call.
        var progressDialog: ProgressDialog? = null

        val disposable = recoverPasswordService
            .postRecoverPassword(
                RecoverPasswordBody(
                    ApiClient.userId(this).toInt(),
                    email
                )
            )
            .compose(connectivityTransformer())
            .compose(DialogHelper.progressTransformer({
                progressDialog = ProgressDialog.show(
                    this,
                    "", getString(R.string.sending_password), true
                )
            }, {
                // Dismissal is skipped once the activity is already finishing.
                if (!isFinishing) {
                    progressDialog?.dismiss()
                }
            }))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ recoverPasswordResponse ->
                showRecoverResponse(recoverPasswordResponse)
            }, {
                // Errors from any upstream step, including the connectivity transformer, arrive
                // here.
                handleError(it)
            })
        // Tracked so that onDestroy disposes this request along with the others.
        compositeDisposable.add(disposable)
        StatusSource.current()
    }

    private fun showRecoverResponse(recoverPasswordResponse: RecoverPasswordResponse) {
        AlertDialog.Builder(this)
            .apply {
                // A server message is shown when nullIfBlank returns one; otherwise the generic
                // success text is shown.
                val message = nullIfBlank(recoverPasswordResponse.message)
                setMessage(
                    message ?: getString(R.string.request_password_successful)
                )
                setPositiveButton(getString(R.string.ok), null)
                // Dismissing the alert, whether by the OK button or otherwise, finishes the
                // activity, so a shown response ends the flow.
                setOnDismissListener {
                    finish()
                }
            }
            .show()
    }

    private fun handleError(error: Throwable?) {
        // A null throwable is replaced by UnknownError, so the failure never wraps a null error.
        val result = Outcome.failure<Unit>(error ?: UnknownError())
        // handler() yields a function that is then applied to the extracted error.
        val onError = handler()
        // Falls back to an empty outcome when there is no error or the handler returns nothing
        result.errorOrNull()?.let { onError(it) } ?: Outcome.empty()
    }
}
