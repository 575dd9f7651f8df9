/*
 * Runs one form in two modes, signing up a new consumer or editing the signed-in consumer's
 * profile, chosen by the ProfileKey extra the companion's intents set. onCreate binds the views
 * and fills the form from a blank profile or from a fetched consumer; setProfileData keeps that
 * profile in profileData as the baseline hasChanges compares against on back. Submitting, from the
 * sign-up button or the edit menu item, runs submitProfile, which validates fields in turn, then
 * posts or puts the consumer, keeping its Disposable in subscription until onStop. The outcome is
 * a ResultCode ordinal that handleResult decodes.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.TextWatcher
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.core.config.isAgeRestrictedContentEnabled
import com.evrovia.allpointsrewards.core.config.isAlcoholEnabled
import com.evrovia.allpointsrewards.core.config.isAltIdEnabled
import com.evrovia.allpointsrewards.core.config.isLotteryEnabled
import com.evrovia.allpointsrewards.core.config.isTobaccoEnabled
import com.evrovia.allpointsrewards.core.database.VolatileDatabase
import com.evrovia.allpointsrewards.core.fcm.PushNotificationTokenWorker
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelTracker
import com.evrovia.allpointsrewards.model.v1Service.ConsumerBody
import com.evrovia.allpointsrewards.model.v1Service.ConsumerResponse
import com.evrovia.allpointsrewards.model.v1Service.ConsumerService
import com.evrovia.allpointsrewards.model.v1Service.NotificationSetting
import com.evrovia.allpointsrewards.model.v1Service.NotificationType
import com.evrovia.allpointsrewards.model.v1Service.RestrictionSetting
import com.evrovia.allpointsrewards.model.v1Service.RestrictionType
import com.evrovia.allpointsrewards.model.v1Service.findRestrictions
import com.evrovia.allpointsrewards.model.v1Service.findStatus
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.asDate
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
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
import com.evrovia.allpointsrewards.view.parentDeal.MessageDialogs
import com.evrovia.allpointsrewards.view.registrationScreen.util.CardInputValidator
import com.evrovia.allpointsrewards.view.registrationScreen.util.DatePickerHost
import com.evrovia.allpointsrewards.view.registrationScreen.util.ConsumerProfile
import com.evrovia.allpointsrewards.view.registrationScreen.util.Country
import com.evrovia.allpointsrewards.view.registrationScreen.util.CountryAdapter
import com.evrovia.allpointsrewards.view.registrationScreen.util.DatePickerFragment
import com.evrovia.doublekwik.R

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import shared.common.core.data.errors.UnknownError as UnexpectedException
import shared.common.core.base.preferences.SharedPrefUtility
import lib.common.core.functional.either.Either
import lib.common.core.functional.either.unitRight
import shared.mobile.core.util.optional.Option
import shared.common.core.auth.Credentials
import shared.mobile.core.ui.ErrorDialogs as ErrorAlerts

import retrofit2.Retrofit

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Implements DatePickerHost so the birthday picker reports back through onDateSelected.
 */
class ProfileActivity : AppCompatActivity(), ToolbarHost, DatePickerHost, ConnectivityHost {
    override lateinit var toolbarMixin: ToolbarMixin

    override lateinit var connectivityMixin: ConnectivityState

    private lateinit var retrofit: Retrofit
    /**
     * The application's shared PhoneNumberUtil, used for every parse and format of mobile numbers
     * on this screen.
     */
    private lateinit var phoneUtil: PhoneNumberUtil

    /**
     * Read from the ProfileKey extra in onCreate; valueOf throws if the value names no
     * ProfileType, and the !! throws if the extra is missing.
     */
    private lateinit var profileType: ProfileType

    /**
     * Null until setProfileData runs; while an Edit fetch is still loading it stays null, so
     * hasChanges returns false and back exits without asking.
     */
    private var profileData: ConsumerProfile? = null

    /**
     * The notification card in setProfileData is shown only in SignUp mode while this is true.
     */
    private var showNotificationTerms = false

    private lateinit var profileLayout: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var registeredLayout: CardView
    private lateinit var registered: TextView
    private lateinit var accountLayout: CardView
    private lateinit var signUpButton: Button
    private lateinit var infoBtn: ImageView
    private lateinit var inputLayoutEmail: TextInputLayout
    private lateinit var inputEmail: TextInputEditText
    private lateinit var inputLayoutPassword: TextInputLayout
    private lateinit var inputPassword: TextInputEditText
    private lateinit var inputLayoutFirstName: TextInputLayout
    private lateinit var inputFirstName: TextInputEditText
    private lateinit var inputLayoutLastName: TextInputLayout
    private lateinit var inputLastName: TextInputEditText
    private lateinit var inputLayoutBirthday: TextInputLayout
    private lateinit var inputBirthday: TextInputEditText
    private lateinit var ageRequirement: TextView
    private lateinit var inputLayoutMobile: TextInputLayout
    private lateinit var spinnerMobileCountry: AppCompatSpinner
    private lateinit var inputMobile: TextInputEditText
    /**
     * The alt-id views stay null unless AppConfig.isAltIdEnabled is true in onCreate, so every use
     * goes through a null check.
     */
    private var altIdInfoButton: View? = null
    private var inputLayoutAltId: TextInputLayout? = null
    private var inputAltId: TextInputEditText? = null
    private var altIdEditableCheckBox: CheckBox? = null
    private var altIdEditable: View? = null
    private lateinit var spinnerGender: AppCompatSpinner
    private lateinit var inputLayoutAddress: TextInputLayout
    private lateinit var inputAddress: TextInputEditText
    private lateinit var inputLayoutPostalCode: TextInputLayout
    private lateinit var inputZipCode: TextInputEditText
    private lateinit var spinnerCountry: AppCompatSpinner
    private lateinit var notificationContent: CardView
    private lateinit var toggleSwitchNotifications: SwitchCompat
    private lateinit var toggleSwitchEmail: SwitchCompat
    private lateinit var toggleSwitchTextMessage: SwitchCompat
    private lateinit var notificationTerms: TextView
    private lateinit var ageRestrictedContent: CardView
    private lateinit var toggleTextAlcohol: TextView
    private lateinit var toggleSwitchAlcohol: SwitchCompat
    private lateinit var toggleTextTobacco: TextView
    private lateinit var toggleSwitchTobacco: SwitchCompat
    private lateinit var toggleTextLottery: TextView
    private lateinit var toggleSwitchLottery: SwitchCompat
    private lateinit var termsAndConditions: TextView

    /**
     * Takes the country from ApiClient's locale and maps it with countryOf; a missing locale and
     * an unknown code both end at UNITED_STATES.
     */
    private fun getDefaultCountry(): Country {
        return ApiClient.getLocale(this)?.country?.let {
            CardInputValidator.countryOf(it)
        } ?: Country.UNITED_STATES
    }

    /**
     * The consumer response is copied into a ConsumerProfile positionally, so the argument order
     * must match its constructor. Restriction and alert values are null when the response has no
     * such list, and setProfileData reads those nulls as switches turned off.
     */
    @SuppressLint("CheckResult")
    private fun fetchConsumer(): Single<ConsumerProfile> {
        return retrofit.create(ConsumerService::class.java).getConsumer()
                .compose(connectivityTransformer())
                .map { consumer ->
                    ConsumerProfile(
                            consumer.email,
                            consumer.firstName,
                            consumer.lastName,
                            consumer.internationalCellNumber,
                            consumer.altId,
                            consumer.birthDate,
                            consumer.sex,
                            consumer.addressLine1,
                            consumer.postalCode,
                            consumer.country,
                            consumer.restrictionSettings?.findRestrictions(RestrictionType.ALCOHOL),
                            consumer.restrictionSettings?.findRestrictions(RestrictionType.TOBACCO),
                            consumer.restrictionSettings?.findRestrictions(RestrictionType.LOTTERY),
                            consumer.alertSettings?.findStatus(NotificationType.EMAIL),
                            consumer.alertSettings?.findStatus(NotificationType.NOTIFICATIONS),
                            consumer.alertSettings?.findStatus(NotificationType.TEXT_MESSAGE),
                            consumer.utcCreateDate
                    )
                }
    }

    /**
     * Compares the form with profileData field by field and stops at the first difference, since
     * each step runs only while nothing has differed so far; a new field needs another if
     * (!hasChanges) block. Values are brought into the stored form first: dates as strings, phone
     * as country plus national text, gender as a one-letter code, switches with null read as
     * false.
     */
    private fun hasChanges(): Boolean {
        val data = profileData ?: return false

        var hasChanges = data.email != inputEmail.text.toString()
        // A typed password only counts in SignUp, the one mode where setProfileData shows the
        // password field.
        if (!hasChanges && profileType == ProfileType.SignUp) {
            hasChanges = inputPassword.text.toString().isNotEmpty()
        }
        if (!hasChanges) {
            hasChanges = data.firstName != inputFirstName.text.toString()
        }
        if (!hasChanges) {
            hasChanges = data.lastName != inputLastName.text.toString()
        }
        if (!hasChanges) {
            val birthDate = data.birthday
            // The field's medium-format date is parsed and rewritten in the stored yyyy-MM-dd
            // HH:mm:ss'Z' pattern, so the same day at midnight yields an equal string. A parse
            // failure is logged and gives null, which counts as changed unless no birthday was
            // stored.
            val newBirthDate = try {
                ApiClient.normalizeDateText(inputBirthday.text.toString())?.let {
                    DateFormat.getMediumDateFormat(this).parse(it)
                }?.let {
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US).format(it.time)
                }
            } catch (e: Throwable) {
                ApiClient.logError(e)
                null
            }
            hasChanges = birthDate != newBirthDate
        }
        if (!hasChanges) {
            val dataPhone = data.mobile
            // A stored number that cannot be parsed is treated as absent, so the expected country
            // falls back to the default and the expected text becomes empty.
            val phone = dataPhone?.let {
                try {
                    CardInputValidator.parsePhone(phoneUtil, it)
                } catch (e: Throwable) {
                    null
                }
            }
            val country = phone?.let { CardInputValidator.countryOf(phoneUtil.getRegionCodeForNumber(it)) }
                ?: getDefaultCountry()
            // The spinner's adapter is built from Country.values() in setProfileData, so a
            // country's index in that array is its spinner position.
            hasChanges = Country.values().indexOf(country) != spinnerMobileCountry.selectedItemPosition
            if (!hasChanges) {
                var mobile = ""
                if(phone != null) {
                    mobile = CardInputValidator.formatPhone(phoneUtil, phone, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
                }

                // The stored number is compared in NATIONAL format, the same form setProfileData
                // wrote into the field; a number retyped in another format counts as a change.
                hasChanges = mobile != inputMobile.text.toString()
            }
        }
        if (!hasChanges) {
            // Stored gender codes are M, F or U with null read as U; the spinner text is mapped to
            // the same codes through the localized labels.
            val dataSex = data.gender ?: "U"
            val sex = when (spinnerGender.selectedItem.toString()) {
                getString(R.string.gender_male) -> "M"
                getString(R.string.gender_female) -> "F"
                else -> "U"
            }
            hasChanges = dataSex != sex
        }
        if (!hasChanges) {
            val dataAddress = data.address
            hasChanges = dataAddress != inputAddress.text.toString()
        }
        if (!hasChanges) {
            val dataZipCode = data.zipCode
            hasChanges = dataZipCode != inputZipCode.text.toString()
        }
        if (!hasChanges) {
            val dataCountry = data.country
            val country = CardInputValidator.countryOf(spinnerCountry.selectedItem.toString())
            // An unknown spinner text gives a null code, which differs from any stored country
            // code.
            hasChanges = dataCountry != country?.code
        }
        if (!hasChanges) {
            val alcohol = data.alcohol ?: false
            hasChanges = alcohol != toggleSwitchAlcohol.isChecked
        }
        if (!hasChanges) {
            val tobacco = data.tobacco ?: false
            hasChanges = tobacco != toggleSwitchTobacco.isChecked
        }
        if (!hasChanges) {
            val lottery = data.lottery ?: false
            hasChanges = lottery != toggleSwitchLottery.isChecked
        }
        return hasChanges

    }

    /**
     * Moving focus to the layout takes it off the birthday field first. The tag check keeps a
     * second tap from stacking another picker while one is already shown.
     */
    private fun showDatePicker() {
        profileLayout.requestFocus()
        if (supportFragmentManager.findFragmentByTag("datePicker") == null) {
            DatePickerFragment().show(supportFragmentManager, "datePicker")
        }
    }

    private fun onAltIdInfoClick(v: View) {
        MessageDialogs.create(v.context, getString(R.string.alt_id_description)).apply {
            setPositiveButton(getString(R.string.got_it), null)
            show()
        }
    }

    private fun onMailingInfoClick(v: View) {
        MessageDialogs.create(v.context, getString(R.string.mailing_info)).apply {
            setPositiveButton(getString(R.string.got_it), null)
            show()
        }
    }

    private fun onBirthdayClick() {
        showDatePicker()
    }

    /**
     * The previous submit is disposed before a new one starts, so only the latest request's
     * callbacks run.
     */
    private fun onSignUpClick() {
        subscription?.dispose()
        subscription = submitProfile()
    }

    // Runs the field validations in order and sends the profile only when all of them pass
    private fun submitProfile(): Disposable? = unitRight()
            .flatMap { CardInputValidator.validateEmail(this, inputEmail, inputLayoutEmail) }
            .flatMap {
                // Passwords are only checked when signing up; in Edit the field is not shown and
                // not sent.
                when (profileType) {
                    ProfileType.SignUp -> CardInputValidator.validatePassword(this, inputPassword, inputLayoutPassword)
                    ProfileType.Edit -> unitRight()
                }
            }
            .flatMap { CardInputValidator.validateFirstName(this, inputFirstName, inputLayoutFirstName) }
            .flatMap { CardInputValidator.validateLastName(this, inputLastName, inputLayoutLastName) }
            .flatMap {
                CardInputValidator.validateMobile(this, inputMobile, inputLayoutMobile,
                        spinnerMobileCountry.selectedItem as Country)
            }
            .flatMap {
                // The alt-id field is validated only when its views were bound in onCreate.
                val altIdInput = inputAltId
                val altIdLayout = inputLayoutAltId
                if (altIdInput == null || altIdLayout == null) {
                    unitRight()
                } else {
                    CardInputValidator.validateAltId(this, altIdInput, altIdLayout)
                }
            }
            .flatMap { CardInputValidator.validateAddress(this, inputAddress, inputLayoutAddress) }
            .flatMap { CardInputValidator.validateZipCode(this, inputZipCode, inputLayoutPostalCode, spinnerCountry) }
            .flatMap<String, Disposable?> { _ ->
                val service = retrofit.create(ConsumerService::class.java)

                val email = inputEmail.text.toString()
                val firstName = inputFirstName.text.toString()
                val lastName = inputLastName.text.toString()
                // Same conversion as in hasChanges: an empty or unparseable birthday is logged and
                // sent as null.
                val birthday = try {
                    ApiClient.normalizeDateText(inputBirthday.text.toString())?.let {
                        DateFormat.getMediumDateFormat(this).parse(it)
                    }?.let {
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US).format(it.time)
                    }
                } catch (e: Throwable) {
                    ApiClient.logError(e)
                    null
                }
                // The typed number is read against the selected mobile country and sent in E.164
                // form, the plus-prefixed international format such as +15551234567.
                val mobile = CardInputValidator.formatPhone(
                        phoneUtil,
                        CardInputValidator.parsePhone(phoneUtil, inputMobile.text.toString(),
                                spinnerMobileCountry.selectedItem as Country),
                        PhoneNumberUtil.PhoneNumberFormat.E164
                )
                // Only digits are kept, so 555-123-4567 is sent as 5551234567; without the alt-id
                // views this is null.
                val altId = inputAltId?.text?.filter { it.isDigit() }?.toString()
                val gender = when (spinnerGender.selectedItem.toString()) {
                    getString(R.string.gender_male) -> "M"
                    getString(R.string.gender_female) -> "F"
                    else -> "U"
                }
                val address1 = inputAddress.text.toString()
                val postalCode = inputZipCode.text.toString()
                val country = CardInputValidator.countryOf(spinnerCountry.selectedItem.toString())?.code

                // Each switch is sent as a named setting with its state and a fixed number, in the
                // same order for both modes.
                val restrictionSettings = listOf(
                        RestrictionSetting("Alcohol", toggleSwitchAlcohol.isChecked, 1),
                        RestrictionSetting("Tobacco", toggleSwitchTobacco.isChecked, 2),
                        RestrictionSetting("Lottery", toggleSwitchLottery.isChecked, 3)
                )

                var progressDialog: ProgressDialog? = null

                // Both branches send the same body fields apart from the password; SignUp also
                // carries credentials and clears the volatile database, while Edit addresses the
                // consumer by the stored guid.
                val disposable = when (profileType) {
                    ProfileType.SignUp -> {
                        val password = inputPassword.text.toString()
                        val notificationSettings = buildNotificationSettings(
                                toggleSwitchEmail.isChecked,
                                toggleSwitchNotifications.isChecked,
                                toggleSwitchTextMessage.isChecked
                        )
                        // The new account is created with the typed email and password as
                        // credentials, and the password also goes into the body.
                        service.postConsumer(
                                Credentials.of(email, password),
                                ConsumerBody(address1, birthday, mobile, altId, country, email, firstName, lastName,
                                        email, password,
                                        postalCode = postalCode, sex = gender,
                                        restrictionSettings = restrictionSettings,
                                        alertSettings = notificationSettings)
                        )
                                .compose(connectivityTransformer())
                                .toMaybe()
                                .flatMap { consumerResponse ->
                                    VolatileDatabase.clearAll().map { consumerResponse }.toMaybe()
                                }
                                .doOnSuccess { response ->
                                    AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("sign_up", null)
                                    // These side effects run in doOnSuccess, ahead of
                                    // onSignUpSuccess, so the credentials are stored by the time
                                    // the screen finishes. loginId, guid and email are asserted
                                    // present in the response.
                                    val loginId = LoginIdHolder(response.loginId?.toString()!!)
                                    val guid = GuidHolder(response.guid!!)
                                    val emailHolder = EmailHolder(response.email!!)
                                    val passwordHolder = PasswordHolder(password)
                                    LoginCredentials.save(LoginCredentials(loginId, guid, emailHolder, passwordHolder))
                                    SharedPrefUtility.writeToSharedPref(this, response.firstName, "login_user_name")
                                    ApiClient.identifyUser(response.guid,
                                            "${response.firstName} ${response.lastName}", response.email)
                                    // The drop-send-notification-until preference is reset to 0,
                                    // as after a login.
                                    AllPointRewardsApplication.instance.preferences.edit()
                                            .putLong(getString(R.string.pref_drop_send_notification_until), 0L)
                                            .apply()
                                    PushNotificationTokenWorker.enqueue()
                                    MixpanelTracker.SignUp.track()
                                }
                                .compose(DialogHelper.progressTransformer({
                                    // A progress dialog with no title or message; the second
                                    // lambda dismisses it unless the activity is finishing.
                                    progressDialog = ProgressDialog.show(this, null, null)
                                }, {
                                    if (!isFinishing) {
                                        progressDialog?.dismiss()
                                    }
                                }))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ onSignUpSuccess(it) }, { onSubmitError(it) })
                    }
                    ProfileType.Edit -> {
                        val notificationSettings = buildNotificationSettings(
                                toggleSwitchEmail.isChecked,
                                toggleSwitchNotifications.isChecked,
                                toggleSwitchTextMessage.isChecked
                        )
                        // The guid saved at login or sign-up identifies the consumer to update; if
                        // none was saved, null is passed.
                        val guid = GuidHolder.load()?.guid
                        service.putConsumer(
                                guid,
                                ConsumerBody(address1, birthday, mobile, altId ?: profileData?.altId, country, email,
                                        firstName, lastName, email,
                                        postalCode = postalCode, sex = gender,
                                        restrictionSettings = restrictionSettings,
                                        alertSettings = notificationSettings)
                        )
                                .compose(connectivityTransformer())
                                .toMaybe()
                                .compose(DialogHelper.progressTransformer({
                                    progressDialog = ProgressDialog.show(this, null, null)
                                }, {
                                    if (!isFinishing) {
                                        progressDialog?.dismiss()
                                    }
                                }))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ onProfileUpdated(it) }, { onUpdateError(it) })
                    }
                }
                // The Disposable travels back through the Either so the caller can store it in
                // subscription.
                Either.right(disposable)
            }
            .fold({ null }, { it })

    /**
     * SignedUp replaces the default Canceled result before the screen closes; the response is not
     * read here.
     */
    private fun onSignUpSuccess(response: ConsumerResponse) {
        setResult(ResultCode.SignedUp.ordinal)
        finish()
    }

    /**
     * A null error is replaced by UnexpectedException so the alert handler receives a non-null
     * error.
     */
    private fun onSubmitError(e: Throwable?) {
        Option.of(e ?: UnexpectedException()).flatMap(ErrorAlerts.alertHandler(this))
    }

    private fun onUpdateError(e: Throwable?) = onSubmitError(e)

    /**
     * The new email is saved to EmailHolder so the stored credentials follow the edited address;
     * the screen stays open until OK is tapped in the confirmation dialog. identifyUser gets only
     * the name and email here.
     */
    private fun onProfileUpdated(response: ConsumerResponse) {
        response.email?.let {
            EmailHolder.save(it)
        }
        AlertDialog.Builder(this).apply {
            setMessage(getString(R.string.your_profile_has_been_updated))
            setPositiveButton(getString(R.string.ok)) { _, _ ->
                finish()
            }
            show()
        }
        SharedPrefUtility.writeToSharedPref(this, response.firstName, "login_user_name")
        ApiClient.identifyUser(name = "${response.firstName} ${response.lastName}", email = response.email)
        MixpanelTracker.ProfileUpdate.track()
    }

    /**
     * Unlike submit errors, dismissing this alert finishes the screen, since Edit has no profile
     * to show without the fetch.
     */
    private fun onFetchError(e: Throwable?) {
        Option.of(e ?: UnexpectedException()).flatMap(ErrorAlerts.alertHandler(this, onDismiss = {
            finish()
        }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_activity)
        phoneUtil = AllPointRewardsApplication.instance.phoneNumberUtil

        profileType = ProfileType.valueOf(intent.getStringExtra("ProfileKey")!!)
        retrofit = AllPointRewardsApplication.instance.retrofit

        toolbarMixin = ToolbarMixin(this)

        onCreateToolbarMixin {
            setTitle(getString(
                    when (profileType) {
                        ProfileType.SignUp -> R.string.sign_up
                        ProfileType.Edit -> R.string.profile
                    }
            ))
        }

        // Toolbar navigation goes through onBackPressed so it gets the same discard check.
        toolbarMixin.toolbar.setNavigationOnClickListener { onBackPressed() }

        connectivityMixin = ConnectivityState(this)

        // The alt-id views are looked up only when the feature is enabled, and one of two mobile
        // stubs is inflated; the field lookups below come after that inflation.
        val mobileLayout = if (AppConfig.isAltIdEnabled()) {
            findViewById<View>(R.id.alt_id_layout).visibility = View.VISIBLE
            altIdInfoButton = findViewById(R.id.alt_id_info_btn)
            inputLayoutAltId = findViewById(R.id.input_layout_alt_id)
            inputAltId = findViewById(R.id.input_alt_id)
            altIdEditableCheckBox = findViewById(R.id.alt_id_editable_checkbox)
            altIdEditable = findViewById(R.id.alt_id_editable)
            R.id.mobile_with_alt_id
        } else {
            R.id.mobile_without_alt_id
        }
        findViewById<ViewStub>(mobileLayout).inflate()

        profileLayout = findViewById(R.id.profile)
        progressBar = findViewById(R.id.progress_bar)
        registeredLayout = findViewById(R.id.registered_layout)
        registered = findViewById(R.id.registered)
        accountLayout = findViewById(R.id.account_layout)
        spinnerGender = findViewById(R.id.spinner_gender)
        spinnerCountry = findViewById(R.id.spinner_country)
        signUpButton = findViewById(R.id.sign_up_button)
        infoBtn = findViewById(R.id.info_btn)
        inputLayoutEmail = findViewById(R.id.input_layout_email)
        inputEmail = findViewById(R.id.input_email)
        inputLayoutPassword = findViewById(R.id.input_layout_password)
        inputPassword = findViewById(R.id.input_password)
        inputLayoutFirstName = findViewById(R.id.input_layout_firstname)
        inputFirstName = findViewById(R.id.input_firstname)
        inputLayoutLastName = findViewById(R.id.input_layout_lastname)
        inputLastName = findViewById(R.id.input_lastname)
        inputLayoutMobile = findViewById(R.id.input_layout_mobile)
        spinnerMobileCountry = findViewById(R.id.spinnerMobileCountry)
        inputMobile = findViewById(R.id.input_mobile)
        inputLayoutBirthday = findViewById(R.id.input_layout_birthday)
        inputBirthday = findViewById(R.id.input_birthday)
        ageRequirement = findViewById(R.id.ageRequirement)
        inputLayoutAddress = findViewById(R.id.input_layout_address)
        inputAddress = findViewById(R.id.input_address)
        inputLayoutPostalCode = findViewById(R.id.input_layout_postal_code)
        inputZipCode = findViewById(R.id.input_zipcode)
        ageRestrictedContent = findViewById(R.id.age_restricted_content)
        notificationContent = findViewById(R.id.notification_content)
        toggleSwitchNotifications = findViewById(R.id.toggle_switch_notifications)
        toggleSwitchEmail = findViewById(R.id.toggle_switch_email)
        toggleSwitchTextMessage = findViewById(R.id.toggle_switch_text_message)
        notificationTerms = findViewById(R.id.notification_terms_and_conditions)
        toggleTextAlcohol = findViewById(R.id.toggle_text_alcohol)
        toggleSwitchAlcohol = findViewById(R.id.toggle_switch_alcohol)
        toggleTextTobacco = findViewById(R.id.toggle_text_tobacco)
        toggleSwitchTobacco = findViewById(R.id.toggle_switch_tobacco)
        toggleTextLottery = findViewById(R.id.toggle_text_lottery)
        toggleSwitchLottery = findViewById(R.id.toggle_switch_lottery)
        termsAndConditions = findViewById(R.id.join_terms_and_conditions)

        when (profileType) {
            // SignUp starts from a blank profile with gender U, the default country's code and all
            // switches off, which also becomes the baseline for hasChanges.
            ProfileType.SignUp -> setProfileData(ConsumerProfile("", "", "", "", "", null, "U", "", "", getDefaultCountry().code, false, false, false, false, false, false, null))
            // Edit hides the form and shows the progress bar while the consumer is fetched, then
            // fills the form; a fetch error closes the screen through onFetchError.
            ProfileType.Edit -> fetchConsumer().observeOn(AndroidSchedulers.mainThread()).compose(DialogHelper.progressTransformer({
                profileLayout.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            }, {
                progressBar.visibility = View.GONE
                profileLayout.visibility = View.VISIBLE
            })).subscribe({
                setProfileData(it)
            }, { onFetchError(it) })
        }
        // Canceled is the default result until onSignUpSuccess replaces it; the Edit path never
        // sets another code.
        setResult(ResultCode.Canceled.ordinal)
    }

    /**
     * Only Edit shows the submit menu item; SignUp submits through the visible sign-up button.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean = when (profileType) {
        ProfileType.SignUp -> super.onCreateOptionsMenu(menu)
        ProfileType.Edit -> {
            super.onCreateOptionsMenu(menu)
            menuInflater.inflate(R.menu.menu_profile_screen, menu)
            true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.profile_submit -> {
            subscription?.dispose()
            subscription = submitProfile()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Holds the current submit request; onStop disposes it, so leaving the screen cancels a
     * pending request and its callbacks do not run.
     */
    private var subscription: Disposable? = null

    override fun onStop() {
        super.onStop()
        subscription?.dispose()
    }

    /**
     * Asks before discarding only when hasChanges finds a difference; the message depends on the
     * mode, and confirming finishes with the current result.
     */
    override fun onBackPressed() {
        if (this.hasChanges()) {
            AlertDialog.Builder(this).apply {
                setMessage(
                        getString(
                                when (profileType) {
                                    ProfileType.SignUp -> R.string.discard_sign_up
                                    ProfileType.Edit -> R.string.discard_profile_changes
                                }
                        )
                )
                setPositiveButton(getString(R.string.discard)) { _, _ -> finish() }
                setNegativeButton(getString(R.string.cancel), null)
                show()
            }
        } else finish()
    }

    /**
     * The birthday is written in the medium date format that submitProfile and hasChanges parse
     * back, then the age-dependent switches are refreshed for the picked date.
     */
    override fun onDateSelected(calendarDate: GregorianCalendar) {
        inputBirthday.setText(DateFormat.getMediumDateFormat(this).format(calendarDate.time))
        inputMobile.requestFocus()
        updateAgeRestrictions(calendarDate)
    }

    /**
     * Fills the whole form from one profile and stores it as the baseline. Besides the values it
     * installs the spinner adapters and the listeners that keep the mobile number, alt id and
     * birthday in step.
     */
    private fun setProfileData(it: ConsumerProfile) {
        profileData = it
        if (profileType == ProfileType.SignUp) {
            inputLayoutEmail.requestFocus()
        }

        // A create date shows the registered-since line; without one, as in SignUp, the account
        // card's margins are adjusted instead.
        val date = it.utcCreateDate?.asDate()
        if (date != null) {
            registeredLayout.visibility = View.VISIBLE
            registered.text = ApiClient.formatText(getText(R.string.registered_since), { null },
                    ApiClient.formatDate("MMMM d, yyyy", date))
        } else {
            accountLayout.layoutParams = LinearLayout.LayoutParams(accountLayout.layoutParams).apply {
                setMargins(
                        ApiClient.dpToPx(-2),
                        ApiClient.dpToPx(-3),
                        ApiClient.dpToPx(-2),
                        ApiClient.dpToPx(8))
            }
        }

        ArrayAdapter.createFromResource(
                this,
                R.array.gender_array,
                R.layout.spinner_item_text
        ).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerGender.adapter = adapter
        }

        // Country.values() fixes both the mobile spinner's item order and the indices that
        // hasChanges and selectCountry use.
        val items = Country.values()

        spinnerMobileCountry.adapter = CountryAdapter(this, items)

        val mobile = it.mobile

        var useDefaultCountry = true

        // A stored number that fails to parse is treated like no number, leaving the default
        // country selected and the field empty.
        val phoneNumber = mobile?.let {
            try {
                CardInputValidator.parsePhone(phoneUtil, it)
            } catch (e: Throwable) {
                null
            }
        }
        phoneNumber?.let {
            //Mobile Number countryCode
            val countryCode = phoneUtil.getRegionCodeForNumber(it)

            // If the region maps to no Country, selectCountry finds no match and leaves the
            // spinner unchanged; the number is still shown.
            val country = countryCode?.let { code -> CardInputValidator.countryOf(code) }
            items.selectCountry(country)
            inputMobile.setText(CardInputValidator.formatPhone(phoneUtil, it, PhoneNumberUtil.PhoneNumberFormat.NATIONAL))
            useDefaultCountry = false
        }

        if (useDefaultCountry) {
            items.selectCountry()
        }

        var mobileWatcher: TextWatcher? = null
        // Each country change removes the previous formatting watcher before adding one for the
        // new country, so only one watcher formats the field. If the alt id mirrors the mobile
        // number, it is rewritten from the number as read for the new country.
        spinnerMobileCountry.onItemSelectedListener = ApiClient.chainItemSelectedListener(spinnerMobileCountry.onItemSelectedListener) {
            mobileWatcher?.let { watcher -> inputMobile.removeTextChangedListener(watcher) }
            mobileWatcher = PhoneNumberFormattingTextWatcher((spinnerMobileCountry.selectedItem as Country).code).also { watcher ->
                inputMobile.addTextChangedListener(watcher)
            }
            inputLayoutMobile.error = null
            if (altIdEditableCheckBox?.isChecked == true) {
                inputAltId?.setText(formatNationalNumber(inputMobile.text.toString()))
            }
        }
        altIdEditable?.setOnClickListener {
            toggleAltIdCheckBox()
        }
        // While checked, the alt id copies the mobile number's national digits and is locked;
        // unchecking unlocks it for typing.
        altIdEditableCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                inputAltId?.setText(formatNationalNumber(inputMobile.text.toString()))
                inputAltId?.let(::disableField)
            } else {
                inputAltId?.let(::enableField)
            }
        }

        ArrayAdapter.createFromResource(
                this,
                R.array.country_array,
                R.layout.spinner_item_text
        ).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerCountry.adapter = adapter
        }

        inputBirthday.setOnClickListener{
            onBirthdayClick()
        }

        if (profileType == ProfileType.SignUp) {
            signUpButton.visibility = View.VISIBLE
            signUpButton.setOnClickListener {
                onSignUpClick()
            }

            inputLayoutPassword.visibility = View.VISIBLE
            ageRequirement.visibility = View.VISIBLE
        }

        toggleSwitchNotifications.isChecked = it.notifications ?: false
        toggleSwitchEmail.isChecked = it.emailNotifications ?: false
        toggleSwitchTextMessage.isChecked = it.textMessages ?: false

        if (profileType == ProfileType.SignUp && showNotificationTerms) {
            val notificationTerms = ApiClient.formatText(getText(R.string.notification_terms_and_conditions), { null })
            // An empty terms text hides only its own view; the notification card itself is still
            // shown.
            if (notificationTerms.isEmpty()) {
                this.notificationTerms.visibility = View.GONE
            } else {
                this.notificationTerms.text = notificationTerms
                this.notificationTerms.movementMethod = LinkMovementMethod.getInstance()
                this.notificationTerms.visibility = View.VISIBLE
            }
            notificationContent.visibility = View.VISIBLE
        } else {
            notificationContent.visibility = View.GONE
            this.notificationTerms.visibility = View.GONE
        }

        // LinkMovementMethod makes the links in the terms clickable; the gravity is set through
        // post so it runs after layout, when lineCount is known.
        termsAndConditions.text = ApiClient.formatText(getText(R.string.join_terms_and_conditions), { null })
        termsAndConditions.movementMethod = LinkMovementMethod.getInstance()

        //If the button is text is too large, the gravity with be 'left'
        termsAndConditions.post { updateTermsGravity(termsAndConditions, this) }

        altIdInfoButton?.setOnClickListener {
            onAltIdInfoClick(it)
        }

        infoBtn.setOnClickListener {
            onMailingInfoClick(it)
        }

        if (profileType == ProfileType.SignUp) {
            AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("select_content", Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sign_up")
            })

        }

        CardInputValidator.setupEmail(this, it.email, inputEmail, inputLayoutEmail)
        CardInputValidator.setupPassword(
                this,
                inputPassword,
                inputLayoutPassword
        )
        CardInputValidator.setupFirstName(this, it.firstName, inputFirstName, inputLayoutFirstName)
        CardInputValidator.setupLastName(this, it.lastName, inputLastName, inputLayoutLastName)
        // Alt-id setup receives the nullable views, as they exist only when the feature is on.
        CardInputValidator.setupAltId(this, it.altId, inputAltId, inputLayoutAltId)

        // The mirror checkbox starts checked when there is no mobile number, or when the alt id's
        // digits equal the number's national digits; for example +15551234567 and 555-123-4567
        // both reduce to 5551234567. Setting it fires the listener above, which locks the field
        // when checked.
        if (it.mobile.isNullOrBlank()) {
            altIdEditableCheckBox?.isChecked = true
        } else {
            altIdEditableCheckBox?.isChecked = formatNationalNumber(it.mobile) == filterDigits(it.altId)
        }

        // The stored birthday is parsed from the yyyy-MM-dd HH:mm:ss'Z' pattern and shown in the
        // medium format; a bad value is logged and leaves the field without a birthday.
        val birthday = it.birthday?.let { birthDate ->
            try {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US).parse(birthDate)
            } catch (e: Throwable) {
                ApiClient.logError(e)
                null
            }
        }?.let { DateFormat.getMediumDateFormat(this).format(it) }
        CardInputValidator.setupBirthday(birthday, inputBirthday, inputLayoutBirthday)
        CardInputValidator.setupAddress(this, it.address, inputAddress, inputLayoutAddress)

        // The postal-code layout is configured for the country currently selected in the spinner
        // when validation yields a country.
        CardInputValidator.validateCountry(this, spinnerCountry.selectedItem.toString()).flatMap { country ->
            CardInputValidator.setupPostalCodeLayout(this, country, inputLayoutPostalCode)
            unitRight()
        }

        CardInputValidator.setupZipCode(this, it.zipCode, inputZipCode, inputLayoutPostalCode, spinnerCountry)

        // Country precedence is the stored code, then the locale's country, then UNITED_STATES;
        // the spinner is matched by display name, and a name not in its list leaves the selection
        // unchanged.
        val selectedCountry = it.country?.let {
            CardInputValidator.countryOf(it)
        } ?: ApiClient.getLocale(this)?.country?.let {
            CardInputValidator.countryOf(it)
        } ?: Country.UNITED_STATES

        val country = selectedCountry.displayName(this)

        // Gender positions follow the gender_array order unknown, male, female.
        when (it.gender) {
            "M" -> spinnerGender.setSelection(1)
            "F" -> spinnerGender.setSelection(2)
            else -> spinnerGender.setSelection(0) //Unknown
        }
        val countries = (0 until spinnerCountry.count).map {
            spinnerCountry.getItemAtPosition(it).toString()
        }

        val position = countries.indexOf(country)
        if (position != -1) {
            spinnerCountry.setSelection(position)
        }

        toggleSwitchAlcohol.isChecked = it.alcohol ?: false

        toggleSwitchLottery.isChecked = it.lottery ?: false

        toggleSwitchTobacco.isChecked = it.tobacco ?: false

        // Without a readable birthday the age check uses the same day one year earlier, giving an
        // age of 1, so every age-restricted switch starts hidden.
        val birthdayCalendar = it.birthday?.let {
            try {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US).parse(it)
            } catch (ignore: Exception) {
                null
            }
        }?.let {
            GregorianCalendar().also { calendar ->
                calendar.time = it
            }
        } ?: GregorianCalendar().let {
            GregorianCalendar(it[Calendar.YEAR] - 1, it[Calendar.MONTH], it[Calendar.DAY_OF_MONTH])
        }

        updateAgeRestrictions(birthdayCalendar)

        AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("select_content", Bundle().apply {
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, "profile")
        })
    }

    /**
     * Original backgrounds are kept by view id while a field is disabled, so enableField can put
     * them back.
     */
    private val bgDrawables = mutableMapOf<Int, Drawable>()
    private val transparentDrawable: Drawable = ColorDrawable(Color.TRANSPARENT)

    private fun enableField(field: EditText) = field.run {
        isFocusable = true
        isFocusableInTouchMode = true
        isEnabled = true
        isCursorVisible = true
        background = bgDrawables[id]
    }

    private fun disableField(field: EditText) = field.run {
        isFocusable = false
        isFocusableInTouchMode = false
        isEnabled = false
        isCursorVisible = false
        bgDrawables.put(id, background)
        background = transparentDrawable
    }

    /**
     * Null becomes an empty string, so a missing alt id never matches a non-empty number.
     */
    private fun filterDigits(s: String?): String {
        return s?.filter(Char::isDigit).orEmpty()
    }

    // Returns the digits of the national form of the number, or the input when it can't be parsed
    private fun formatNationalNumber(s: String): String {
        val phone = try {
            CardInputValidator.parsePhone(phoneUtil, s, spinnerMobileCountry.selectedItem as Country)
        } catch (e: Throwable) {
            null
        }
        return phone?.let {
            CardInputValidator.formatPhone(phoneUtil, it, PhoneNumberUtil.PhoneNumberFormat.NATIONAL).filter(Char::isDigit)
        } ?: s
    }

    /**
     * The default argument is evaluated on each call; a country not in the array, including null,
     * leaves the spinner where it is.
     */
    private fun Array<Country>.selectCountry(country: Country? = getDefaultCountry()) {
        indexOfFirst { it == country }.takeIf { it != -1 }?.let {
            spinnerMobileCountry.setSelection(it)
        }
    }

    private fun toggleAltIdCheckBox() {
        altIdEditableCheckBox?.toggle()
    }

    /**
     * Age is the year difference, minus one when this year's birthday month and day have not come
     * yet; for a birthday in month 9 checked in month 5 with a year difference of 21, the age is
     * 20. Calendar months are zero-based, which does not affect these comparisons.
     */
    private fun updateAgeRestrictions(bday: GregorianCalendar) {
        val now = GregorianCalendar()
        var age = now[Calendar.YEAR] - bday[Calendar.YEAR]
        if (now[Calendar.MONTH] < bday[Calendar.MONTH] || now[Calendar.MONTH] == bday[Calendar.MONTH] && now[Calendar.DAY_OF_MONTH] < bday[Calendar.DAY_OF_MONTH]) --age
        val enableAlcohol = when (AppConfig.isAlcoholEnabled()) {
            false -> {
                View.GONE
            }
            true -> View.VISIBLE
        }

        val enableTobacco = when (AppConfig.isTobaccoEnabled()) {
            false -> {
                View.GONE
            }
            true -> View.VISIBLE
        }

         val enableLottery = when (AppConfig.isLotteryEnabled()) {
            false -> {
                View.GONE
            }
            true -> View.VISIBLE
        }
        // From 21 each toggle follows its own feature flag and the card follows the age-restricted
        // flag; from 18 to 20 only lottery can show, with the card tied to the lottery flag;
        // younger ages hide everything.
        if (age >= 21) {
            val enableRestrictedContent = when (AppConfig.isAgeRestrictedContentEnabled()) {
                false -> {
                    View.GONE
                }
                true -> View.VISIBLE
            }
            ageRestrictedContent.visibility = enableRestrictedContent

            toggleTextAlcohol.visibility = enableAlcohol
            toggleSwitchAlcohol.visibility = enableAlcohol

            toggleTextTobacco.visibility = enableTobacco
            toggleSwitchTobacco.visibility = enableTobacco

            toggleTextLottery.visibility = enableLottery
            toggleSwitchLottery.visibility = enableLottery

        } else if (age in 18..20) {
            ageRestrictedContent.visibility = enableLottery

            toggleTextAlcohol.visibility = View.GONE
            toggleSwitchAlcohol.visibility = View.GONE

            toggleTextTobacco.visibility = View.GONE
            toggleSwitchTobacco.visibility = View.GONE

            toggleTextLottery.visibility = enableLottery
            toggleSwitchLottery.visibility = enableLottery

        } else {
            ageRestrictedContent.visibility = View.GONE

            toggleTextAlcohol.visibility = View.GONE
            toggleSwitchAlcohol.visibility = View.GONE

            toggleTextTobacco.visibility = View.GONE
            toggleSwitchTobacco.visibility = View.GONE

            toggleTextLottery.visibility = View.GONE
            toggleSwitchLottery.visibility = View.GONE

        }
    }

    /**
     * Builds the two entry intents and decodes results; the request code keeps the low 16 bits of
     * the class-name hash, a value from 0 to 65535.
     */
    companion object {
        private fun profileRequestCode(): Int = ProfileActivity::class.java.name.hashCode() and 0xffff

        private fun createSignUpIntent(): Intent =
                Intent(AllPointRewardsApplication.instance, ProfileActivity::class.java)
                        .putExtra("ProfileKey", ProfileType.SignUp.toString())

        /**
         * Edit intents are wrapped by RegisterActivity.createIntentWithNext; sign-up intents are
         * not.
         */
        fun createEditIntent(): Intent = RegisterActivity.createIntentWithNext(
                Intent(AllPointRewardsApplication.instance, ProfileActivity::class.java)
                        .putExtra("ProfileKey", ProfileType.Edit.toString())
        )

        fun startSignUp(fragment: Fragment) {
            fragment.startActivityForResult(createSignUpIntent(), profileRequestCode())
        }

        /**
         * Returns null for another screen's request code or for a result code that is no
         * ResultCode ordinal, such as Activity.RESULT_OK (-1); the intent is not read.
         */
        fun <A> handleResult(
                requestCode: Int,
                resultCode: Int,
                intent: Intent?,
                resultHandler: (ResultCode) -> A
        ): A? = if (requestCode == profileRequestCode()) {
            ResultCode.values().getOrNull(resultCode)?.let(resultHandler)
        } else null
    }

    /**
     * Builds the three alert settings in email, notifications, text message order, each named by
     * the symbol the request carries.
     */
    private fun buildNotificationSettings(emailOption: Boolean, notificationsOption: Boolean, textMessage: Boolean)
            = listOf(
        NotificationSetting(isActive = emailOption, symbol = "Email"),
        NotificationSetting(isActive = notificationsOption, symbol = "Notifications"),
        NotificationSetting(isActive = textMessage, symbol = "Text Message")
    )

    /**
     * Three or more lines get start gravity and fewer stay centered; it has to run after layout,
     * because lineCount is 0 before the text is laid out.
     */
    private fun updateTermsGravity(view: TextView, activity: ProfileActivity){
        if(view.lineCount >= 3){
            activity.termsAndConditions.gravity = Gravity.START
        }
        else{
            activity.termsAndConditions.gravity = Gravity.CENTER_HORIZONTAL
        }
    }

}
