package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.evrovia.allpointsrewards.model.v1Service.ConsumerService
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.closeBeforeTheAnswer
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.EmailHolder
import com.evrovia.allpointsrewards.view.launcher.GuidHolder
import com.evrovia.allpointsrewards.view.launcher.LoginCredentials
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder
import com.evrovia.allpointsrewards.view.launcher.PasswordHolder
import com.evrovia.doublekwik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import shared.common.core.auth.Credentials

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    @get:Rule
    val serverRule = ServerRule()

    /**
     * A getter, so each use reads the current application instance rather than one captured when
     * the test object is built.
     */
    private val app get() = AllPointRewardsApplication.instance

    /**
     * Stands for the screen behind the gate; the tests compare only its action.
     */
    private val next = Intent("com.evrovia.test.NEXT")

    /** The registration gate in front of [next]. */
    private fun openGate(): Activity {
        val intent = RegisterActivity.createIntentWithNext(next)
        // While logged out the gate intent targets RegisterActivity;
        // gateOpensItsNextScreenAfterLogIn shows the logged-in case.
        assertEquals(RegisterActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
    }

    /** Taps [button] in [host] and opens the screen it starts for a result. */
    private fun openFor(host: Activity, button: Int): Pair<Intent, Activity> {
        host.findViewById<TextView>(button).performClick()
        // Takes the next activity the host started for a result, so the intent comes from the
        // button just tapped.
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return intent to Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<TextView>(id).setText(text)

    private fun logIn(login: Activity, email: String, password: String) {
        type(login, R.id.input_email, email)
        type(login, R.id.input_password, password)
        login.findViewById<TextView>(R.id.sign_in_button).performClick()
    }

    private fun dialogText(): String? {
        // Returns null when no dialog has been shown or the latest one is no longer showing, so a
        // waitUntil comparison cannot match a dismissed dialog.
        val dialog = ShadowAlertDialog.getLatestDialog() ?: return null
        return if (dialog.isShowing) dialog.findViewById<TextView>(android.R.id.message)?.text?.toString() else null
    }

    /**
     * Reads the account from the server with the given email and password, blocking, to confirm
     * what the server stored.
     */
    private fun consumer(email: String, password: String) = app.retrofit.create(ConsumerService::class.java)
        .getConsumer(Credentials.of(email, password)).blockingGet()

    @Test
    fun signUpThenLogIn() {
        val gate = openGate()
        val (profileIntent, profile) = openFor(gate, R.id.sign_up_button)
        type(profile, R.id.input_email, "grace@example.com")
        type(profile, R.id.input_password, "Cobol1959")
        type(profile, R.id.input_firstname, "Grace")
        type(profile, R.id.input_lastname, "Hopper")
        type(profile, R.id.input_mobile, "(212) 555-0199")
        type(profile, R.id.input_address, "1 Navy Yard")
        type(profile, R.id.input_zipcode, "10001")
        profile.findViewById<TextView>(R.id.sign_up_button).performClick()
        // The request is asynchronous; the profile screen finishing marks its end.
        waitUntil { profile.isFinishing }
        // Result codes are the enum ordinals.
        assertEquals(ResultCode.SignedUp.ordinal, shadowOf(profile).resultCode)
        assertEquals("grace@example.com", LoginCredentials.load()?.email?.email)

        // Back in the gate: the mobile ID, then the next screen, opens and the gate closes as registered.
        shadowOf(gate).receiveResult(profileIntent, ResultCode.SignedUp.ordinal, null)
        val mobileId = shadowOf(gate).nextStartedActivity
        // The gate opens the mobile ID screen next and passes the original next screen on as
        // EXTRA_INTENT.
        assertEquals(com.evrovia.allpointsrewards.view.cardManagement.MobileIdActivity::class.java.name, mobileId.component?.className)
        assertEquals(next.action, mobileId.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action)
        assertEquals(RegistrationResult.Registered.ordinal, shadowOf(gate).resultCode)

        // The new account logs in (through a plain gate, as the user is logged in now).
        val plainGate = Robolectric.buildActivity(RegisterActivity::class.java, RegisterActivity.createIntent()).setup().get()
        val (_, login) = openFor(plainGate, R.id.login_button)
        logIn(login, "grace@example.com", "Cobol1959")
        waitUntil { login.isFinishing }
        assertEquals(LoginResult.LoggedIn.ordinal, shadowOf(login).resultCode)
        // The last name read back from the server shows that the sign-up fields were stored with
        // the account.
        assertEquals("Hopper", consumer("grace@example.com", "Cobol1959").lastName)
    }

    /**
     * Fills the same form as signUpThenLogIn; only the email and the mobile number vary between
     * tests.
     */
    private fun fillSignUp(profile: Activity, email: String, mobile: String) {
        type(profile, R.id.input_email, email)
        type(profile, R.id.input_password, "Cobol1959")
        type(profile, R.id.input_firstname, "Grace")
        type(profile, R.id.input_lastname, "Hopper")
        type(profile, R.id.input_mobile, mobile)
        type(profile, R.id.input_address, "1 Navy Yard")
        type(profile, R.id.input_zipcode, "10001")
        profile.findViewById<TextView>(R.id.sign_up_button).performClick()
    }

    @Test
    fun signUpWithAnEmailThatHasAnAccountIsRefused() {
        val (_, profile) = openFor(openGate(), R.id.sign_up_button)
        // Differs from the seeded account's address only in letter case, and the test still
        // expects a 409 conflict.
        fillSignUp(profile, "ADA@example.com", "(212) 555-0199")
        waitUntil { dialogText() == app.getString(R.string.http_error_message, 409) }
        assertFalse(profile.isFinishing)
        assertNull(LoginCredentials.load())
        // Still a single account, so the refused sign-up created none.
        assertEquals(1, serverRule.server.list("accounts").size())
    }

    @Test
    fun signUpWithAnInvalidMobileNumberSendsNothing() {
        val (_, profile) = openFor(openGate(), R.id.sign_up_button)
        // A three-digit mobile number fails the form's check.
        fillSignUp(profile, "grace@example.com", "555")
        waitUntil { true }
        assertEquals(app.getString(R.string.error_mobile),
            profile.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.input_layout_mobile).error)
        // The count is unchanged, so nothing was sent to create an account.
        assertEquals(1, serverRule.server.list("accounts").size())
    }

    @Test
    fun gateOpensItsNextScreenAfterLogIn() {
        val gate = openGate()
        val (loginIntent, login) = openFor(gate, R.id.login_button)
        logIn(login, "ada@example.com", "Secret123!")
        waitUntil { login.isFinishing }
        assertEquals(LoginResult.LoggedIn.ordinal, shadowOf(login).resultCode)
        // Log-in stores the account's guid returned by the server.
        assertEquals("5f0c2a44-7d1e-4b8e-9a61-1c2d3e4f5a60", GuidHolder.load()?.guid)

        shadowOf(gate).receiveResult(loginIntent, LoginResult.LoggedIn.ordinal, null)
        // With the log-in result delivered, the gate starts the next screen itself and finishes.
        assertEquals(next.action, shadowOf(gate).nextStartedActivity.action)
        assertTrue(gate.isFinishing)
        // Once logged in, the gate lets the next screen through directly.
        assertEquals(next, RegisterActivity.createIntentWithNext(next))
    }

    @Test
    fun wrongPasswordShowsTheInvalidUserMessage() {
        val (_, login) = openFor(openGate(), R.id.login_button)
        logIn(login, "ada@example.com", "Wrong1234")
        waitUntil { dialogText() == app.getString(R.string.invalid_user) }
        assertFalse(login.isFinishing)
        // A failed log-in leaves the screen open and saves no credentials.
        assertNull(LoginCredentials.load())
    }

    @Test
    fun leavingLogInOrPasswordRecoveryWhileItsRequestRunsShowsNothingAfter() {
        // gateLogin is the log-in screen opened from the gate; a second instance is built from the
        // same intent so that one can be closed while the other stays open for the recovery step.
        val (intent, gateLogin) = openFor(openGate(), R.id.login_button)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup()
        // The 401 answer to the account lookup is held back; its release handle goes to
        // closeBeforeTheAnswer together with the screen's controller.
        val releaseLogIn = serverRule.answerLater("GET", "ConsumerService.svc/Consumer") { error(401, "Unauthorized") }
        logIn(login.get(), "ada@example.com", "Wrong1234")
        closeBeforeTheAnswer(login, releaseLogIn)

        // Password recovery is started from the log-in screen that is still open, because the
        // other one has been closed.
        type(gateLogin, R.id.input_email, "ada@example.com")
        gateLogin.findViewById<TextView>(R.id.forgot_password).performClick()
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java, shadowOf(gateLogin).nextStartedActivity).setup()
        val releaseRecovery = serverRule.answerLater("POST", "CommonService.svc/RecoverPassword") { error(404, "No such account") }
        forgot.get().findViewById<TextView>(R.id.forgotPasswordButton).performClick()
        closeBeforeTheAnswer(forgot, releaseRecovery)
    }

    @Test
    fun passwordThatFailsValidationSendsNothing() {
        var requests = 0
        // Any request to the account lookup would raise the counter and fail with a 500, so a
        // count of zero shows that nothing was sent.
        serverRule.server.route("GET", "ConsumerService.svc/Consumer") { requests++; serverRule.server.error(500, "unexpected") }
        val (_, login) = openFor(openGate(), R.id.login_button)
        // The password fails the form's check, so the error goes onto the password field instead
        // of into a request.
        logIn(login, "ada@example.com", "short")
        waitUntil { true }
        assertEquals(app.getString(R.string.error_password),
            login.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.input_layout_password).error)
        assertEquals(0, requests)
    }

    @Test
    fun editProfileChangesTheNameThatLogInReturns() {
        // The edit screen loads the profile of the saved account.
        LoginCredentials.save(LoginCredentials(LoginIdHolder("1001"), GuidHolder("5f0c2a44-7d1e-4b8e-9a61-1c2d3e4f5a60"),
            EmailHolder("ada@example.com"), PasswordHolder("Secret123!")))
        val intent = ProfileActivity.createEditIntent()
        assertEquals(ProfileActivity::class.java.name, intent.component?.className)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        // The profile loads asynchronously; the first name appearing marks the form as filled.
        waitUntil { profile.findViewById<TextView>(R.id.input_firstname).text.toString() == "Ada" }
        assertEquals("(312) 555-0147", profile.findViewById<TextView>(R.id.input_mobile).text.toString())
        type(profile, R.id.input_firstname, "Augusta")
        // Submit is a menu item, not a button.
        shadowOf(profile).clickMenuItem(R.id.profile_submit)
        waitUntil { dialogText() == app.getString(R.string.your_profile_has_been_updated) }
        assertEquals("Augusta", consumer("ada@example.com", "Secret123!").firstName)
    }

    @Test
    fun forgotPasswordForAKnownAndAnUnknownEmail() {
        val (_, login) = openFor(openGate(), R.id.login_button)
        // The known address gets a confirmation naming it; the unknown one gets the 404 error
        // message.
        for ((email, expected) in listOf(
            "ada@example.com" to "We have sent a link to reset your password to ada@example.com.",
            "nobody@example.com" to app.getString(R.string.http_error_message, 404)
        )) {
            type(login, R.id.input_email, email)
            login.findViewById<TextView>(R.id.forgot_password).performClick()
            val intent = shadowOf(login).nextStartedActivity
            // The log-in screen passes the typed address to the recovery screen, which fills its
            // field with it.
            assertEquals(email, intent.getStringExtra("validEmail"))
            val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java, intent).setup().get()
            assertEquals(email, forgot.findViewById<TextView>(R.id.input_email).text.toString())
            forgot.findViewById<TextView>(R.id.forgotPasswordButton).performClick()
            waitUntil { dialogText() == expected }
            // Dismissing the dialog makes dialogText return null, so the next pass cannot match
            // this dialog.
            ShadowAlertDialog.getLatestDialog().dismiss()
        }
        // The seeded account is marked with passwordResetRequested after the known address's
        // request.
        assertNotNull(serverRule.server.list("accounts").first().asJsonObject["passwordResetRequested"])
    }

    @Test
    fun logInSavesTheIntegerLoginIdThatFeedbackSends() {
        val (_, login) = openFor(openGate(), R.id.login_button)
        logIn(login, "ada@example.com", "Secret123!")
        waitUntil { login.isFinishing }
        // The login ID is saved as the string the server returned.
        assertEquals("1001", LoginIdHolder.getData()?.getLoginId())

        val feedback = Robolectric.buildActivity(com.evrovia.allpointsrewards.view.feedback.FeedbackActivity::class.java,
            com.evrovia.allpointsrewards.view.feedback.FeedbackActivity.createIntent()).setup().get()
        feedback.findViewById<android.widget.Spinner>(R.id.subjectSpinner).setSelection(1)
        type(feedback, R.id.commentsEditText, "Logged in and happy.")
        feedback.findViewById<TextView>(R.id.submitButton).performClick()
        // Feedback is sent asynchronously; poll until the server holds one entry.
        waitUntil { serverRule.server.list("feedback").size() == 1 }
        // The feedback carries the login ID saved at log-in.
        assertEquals("1001", serverRule.server.list("feedback").single().asJsonObject["loginId"].asString)
    }
}
