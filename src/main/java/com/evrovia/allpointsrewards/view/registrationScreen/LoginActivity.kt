/*
 * Signs a consumer in with an email and password and reports the outcome to the fragment that
 * opened the screen. onCreate binds the fields, sets up their input handling and records Canceled
 * as the default result. The sign-in button calls attemptLogin, which checks the password and then
 * fetches the consumer with the typed credentials. On success it clears the volatile database,
 * stores the credentials and user details, sets LoggedIn and finishes; failures are shown in an
 * error dialog. One CompositeDisposable holds the running request, and the Launcher companion
 * starts the screen and decodes its result.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.evrovia.allpointsrewards.core.database.VolatileDatabase
import com.evrovia.allpointsrewards.core.fcm.PushNotificationTokenWorker
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelTracker
import com.evrovia.allpointsrewards.model.v1Service.ConsumerService
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.EmailHolder
import com.evrovia.allpointsrewards.view.launcher.GuidHolder
import com.evrovia.allpointsrewards.view.launcher.LoginCredentials
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder
import com.evrovia.allpointsrewards.view.launcher.PasswordHolder
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.registrationScreen.util.CardInputValidator
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.showKeyboard
import com.evrovia.doublekwik.R
import shared.common.core.auth.Credentials
import shared.common.core.data.errors.UnknownError
import shared.common.core.base.preferences.SharedPrefUtility
import shared.mobile.core.ui.errorDialogHandler
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.errorOrNull
import lib.common.core.functional.either.unitRight
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import retrofit2.HttpException
import retrofit2.Retrofit

/**
 * Hosts the toolbar and connectivity mixins through its two interfaces, which is why those two
 * properties are public overrides while the rest stay private.
 */
internal class LoginActivity : AppCompatActivity(), ToolbarHost, ConnectivityHost {

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var connectivityMixin: ConnectivityState
    /**
     * Taken from the application instance in onCreate, so the service created here shares the
     * application's Retrofit setup.
     */
    private lateinit var retrofit: Retrofit
    /**
     * Holds at most the one sign-in request: attemptLogin clears it before adding a new
     * subscription, and onDestroy disposes it.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    private lateinit var signInButton: Button
    private lateinit var inputEmail: TextInputEditText
    private lateinit var inputPassword: TextInputEditText
    private lateinit var inputLayoutPassword: TextInputLayout
    private lateinit var inputLayoutEmail: TextInputLayout
    private lateinit var forgotPassword: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin {
            setTitle(getString(R.string.log_in))
        }

        connectivityMixin = ConnectivityState(this)
        retrofit = AllPointRewardsApplication.instance.retrofit
        compositeDisposable = CompositeDisposable()

        // Focus starts on the email field with the keyboard shown, so the user can type at once.
        inputEmail = findViewById(R.id.input_email)
        inputEmail.requestFocus()
        showKeyboard(this)
        signInButton = findViewById(R.id.sign_in_button)
        signInButton.setOnClickListener {
            attemptLogin()
        }
        inputPassword = findViewById(R.id.input_password)
        inputLayoutPassword = findViewById(R.id.input_layout_password)
        inputLayoutEmail = findViewById(R.id.input_layout_email)
        forgotPassword = findViewById(R.id.forgot_password)
        forgotPassword.setOnClickListener {
            // Leaving for password recovery drops the typed password and its error, while the
            // typed email is passed on to ForgotPasswordActivity.
            inputPassword.text?.clear()
            inputLayoutPassword.error = null
            val intent = ForgotPasswordActivity.newIntent(inputEmail.text.toString())
            startActivity(intent)
            // Zero for both animation resources turns off the transition animation for this switch
            // of screens.
            overridePendingTransition(0, 0)
        }

        // The email field is set up with an empty starting value; the password setup takes no
        // starting value.
        CardInputValidator.setupEmail(
            this,
            "",
            inputEmail,
            inputLayoutEmail
        )
        CardInputValidator.setupPassword(
            this,
            inputPassword,
            inputLayoutPassword
        )

        AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("select_content", Bundle().apply {
            putString("content_type", "login")
        })

        // The result code is a LoginResult ordinal; Canceled stays unless a sign-in succeeds and
        // overwrites it with LoggedIn, so backing out reports Canceled.
        setResult(LoginResult.Canceled.ordinal)
    }

    /**
     * Only the password goes through a validation step; if it returns a left value the flatMap
     * below is skipped and no request is sent.
     */
    private fun attemptLogin() {
        unitRight()
            .flatMap { CardInputValidator.validatePassword(this, inputPassword, inputLayoutPassword) }
            .flatMap {
                val emailString = inputEmail.text.toString()
                val passwordString = inputPassword.text.toString()

                var dialog: ProgressDialog? = null
                // Disposing any earlier request first means repeated taps leave only the newest
                // sign-in running, so only its callbacks can save credentials or close the screen.
                compositeDisposable.clear()
                retrofit.create(ConsumerService::class.java)
                    .getConsumer(Credentials.of(emailString, passwordString))
                    .compose(connectivityTransformer())
                    .flatMap { consumerResponse ->
                        VolatileDatabase.clearAll().map {
                            consumerResponse
                        }
                    }
                    .compose(DialogHelper.progressTransformer({
                        // The first lambda shows an indeterminate progress dialog; the second
                        // dismisses it, but not once the activity is finishing.
                        dialog = ProgressDialog.show(this, "", getString(R.string.signing_in), true)
                    }, {
                        if (!isFinishing) dialog?.dismiss()
                    }))
                    .observeOn(AndroidSchedulers.mainThread()).subscribe({ response ->
                        AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("login", null)
                        // The stored password is the one typed here; loginId, guid and email come
                        // from the response and are asserted non-null.
                        LoginCredentials.save(
                            LoginCredentials(
                                LoginIdHolder(response.loginId?.toString()!!),
                                GuidHolder(response.guid!!),
                                EmailHolder(response.email!!),
                                PasswordHolder(passwordString)
                            )
                        )
                        // The first name is kept under the login_user_name preference key, and the
                        // full name and email are passed to ApiClient.identifyUser.
                        SharedPrefUtility.writeToSharedPref(this, response.firstName, "login_user_name")
                        ApiClient.identifyUser(
                            response.guid,
                            response.firstName + " " + response.lastName,
                            response.email
                        )

                        // The value under the drop-send-notification-until key is reset to 0 for
                        // the newly signed-in user.
                        AllPointRewardsApplication.instance.preferences.edit().putLong(getString(R.string.pref_drop_send_notification_until), 0).apply()
                        PushNotificationTokenWorker.enqueue()
                        MixpanelTracker.SignIn.track()
                        // LoggedIn replaces the default Canceled result before finish, so the
                        // caller's parseResult sees a successful login.
                        setResult(LoginResult.LoggedIn.ordinal)
                        finish()
                    }, { e ->
                        // An unauthorized response is shown as an invalid user message
                        val result = Option.wrap(e ?: UnknownError()).errorOrNull()?.let {
                            // Any other error, including an HTTP error with another status code,
                            // is passed on as it is.
                            if (it is HttpException && it.code() == 401) {
                                Option.wrap(ConnectivityException(getString(R.string.invalid_user)))
                            } else {
                                Option.wrap(it)
                            }
                        } ?: Option.empty()
                        // errorDialogHandler builds a handler bound to this activity, and the let
                        // applies it to the mapped error.
                        val showError = errorDialogHandler(this)
                        result.errorOrNull()?.let(showError) ?: Option.empty()
                    })
                    .apply {
                        compositeDisposable.add(this)
                    }
                // The request's outcome is handled later by the subscribe callbacks; the Either
                // chain itself ends right as soon as the request is started.
                unitRight()
            }
    }

    override fun onDestroy() {
        // A request still running when the screen closes must not show its outcome on it.
        compositeDisposable.dispose()
        super.onDestroy()
    }

    /**
     * Starts the screen for a result and turns the returned code back into a LoginResult.
     */
    companion object Launcher {
        /**
         * A new intent is built on each access with the application as context; the request code
         * below is likewise recomputed from the class name, and masking with 0xffff gives 0 to
         * 65535, so a hash of -1 becomes 65535.
         */
        private val buildIntent
            get() = Intent(AllPointRewardsApplication.instance, LoginActivity::class.java)

        // Request codes must fit into the lower 16 bits
        private val requestCode get() = LoginActivity::class.java.name.hashCode() and 0xffff

        /**
         * The result comes back to this fragment, where parseResult can decode it.
         */
        fun start(fragment: Fragment) {
            fragment.startActivityForResult(buildIntent, requestCode)
        }

        /**
         * Returns null when the request code is not this screen's or the result code is no
         * LoginResult ordinal; for example Activity.RESULT_OK (-1) gives null and the handler is
         * not called. The data intent is not read.
         */
        fun <A : Any> parseResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
            resultHandler: (LoginResult) -> A
        ): A? {
            return if (requestCode == LoginActivity.requestCode)
                LoginResult.values().getOrNull(resultCode)?.let { resultHandler(it) }
            else
                null
        }
    }
}
