package com.evrovia.allpointsrewards.view.registrationScreen.util

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatSpinner
import com.evrovia.doublekwik.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import lib.common.core.functional.either.Either
import lib.common.core.functional.either.unitRight

/**
 * The account form's fields: each setup fills its field and clears the field's error as the user
 * types; each validate shows what is wrong on the field's layout and gives Left with that text,
 * or Right when the field is good.
 */
object CardInputValidator {

    private val PASSWORD = Regex("^(?=.*[A-Za-z])(?=.*\\d)\\S{8,}$")
    private val ALT_ID = Regex("^\\d{4,20}$")
    private val US_ZIP = Regex("^\\d{5}(-\\d{4})?$")
    private val CA_POSTAL = Regex("^[A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d$")
    private val MX_POSTAL = Regex("^\\d{5}$")
    private val CARD_NUMBER = Regex("^\\d{8,19}$")
    private val PIN = Regex("^\\d{4}$")

    /** The country whose ISO code or display name [text] is (any case), or null. */
    fun countryOf(text: String): Country? {
        val context = com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication.instance
        return Country.values().firstOrNull {
            it.code.equals(text.trim(), ignoreCase = true) || it.displayName(context).equals(text.trim(), ignoreCase = true)
        }
    }

    /** A number written in international form ("+1 312 555 0147"); throws when it is not a number. */
    fun parsePhone(util: PhoneNumberUtil, text: String): Phonenumber.PhoneNumber = util.parse(text, null)

    /** A number as typed for [country], or in international form; throws when it is not a number. */
    fun parsePhone(util: PhoneNumberUtil, text: String, country: Country): Phonenumber.PhoneNumber = util.parse(text, country.code)

    fun formatPhone(util: PhoneNumberUtil, number: Phonenumber.PhoneNumber, format: PhoneNumberUtil.PhoneNumberFormat): String =
        util.format(number, format)

    fun setupEmail(context: Context, value: String?, edit: TextInputEditText, layout: TextInputLayout) = setup(value, edit, layout)

    fun setupPassword(context: Context, edit: TextInputEditText, layout: TextInputLayout) = setup(null, edit, layout)

    fun setupFirstName(context: Context, value: String?, edit: TextInputEditText, layout: TextInputLayout) = setup(value, edit, layout)

    fun setupLastName(context: Context, value: String?, edit: TextInputEditText, layout: TextInputLayout) = setup(value, edit, layout)

    fun setupAltId(context: Context, value: String?, edit: TextInputEditText?, layout: TextInputLayout?) {
        if (edit != null && layout != null) setup(value?.filter(Char::isDigit), edit, layout)
    }

    /** The birthday is picked, not typed: the field only shows it. */
    fun setupBirthday(value: String?, edit: TextInputEditText, layout: TextInputLayout) {
        edit.isFocusable = false
        edit.isFocusableInTouchMode = false
        setup(value, edit, layout)
    }

    fun setupAddress(context: Context, value: String?, edit: TextInputEditText, layout: TextInputLayout) = setup(value, edit, layout)

    /** The postal code's hint: "ZIP code" in the United States, "Postal code" elsewhere. */
    fun setupPostalCodeLayout(context: Context, country: Country, layout: TextInputLayout) {
        layout.hint = context.getString(if (country == Country.UNITED_STATES) R.string.zip_code else R.string.postal_code)
    }

    /** Fills the postal code, and keeps its hint and check in step with the country picked in [countrySpinner]. */
    fun setupZipCode(context: Context, value: String?, edit: TextInputEditText, layout: TextInputLayout, countrySpinner: AppCompatSpinner) {
        setup(value, edit, layout)
        val previous = countrySpinner.onItemSelectedListener
        countrySpinner.onItemSelectedListener = com.evrovia.allpointsrewards.view.ApiClient.chainItemSelectedListener(previous) {
            countryOf(countrySpinner.selectedItem.toString())?.let { setupPostalCodeLayout(context, it, layout) }
            layout.error = null
        }
    }

    fun validateEmail(context: Context, edit: TextInputEditText, layout: TextInputLayout): Either<String, Unit> =
        check(context, layout, Patterns.EMAIL_ADDRESS.matcher(edit.text.toString().trim()).matches(), R.string.error_email)

    /** At least 8 characters, no spaces, with a letter and a digit. */
    fun validatePassword(context: Context, edit: TextInputEditText, layout: TextInputLayout): Either<String, Unit> =
        check(context, layout, PASSWORD.matches(edit.text.toString()), R.string.error_password)

    fun validateFirstName(context: Context, edit: TextInputEditText, layout: TextInputLayout): Either<String, Unit> =
        check(context, layout, edit.text.toString().isNotBlank(), R.string.error_first_name)

    fun validateLastName(context: Context, edit: TextInputEditText, layout: TextInputLayout): Either<String, Unit> =
        check(context, layout, edit.text.toString().isNotBlank(), R.string.error_last_name)

    /** A number that is valid in [country]. */
    fun validateMobile(context: Context, edit: TextInputEditText, layout: TextInputLayout, country: Country): Either<String, Unit> {
        val util = PhoneNumberUtil.getInstance()
        val valid = try {
            util.isValidNumberForRegion(parsePhone(util, edit.text.toString(), country), country.code)
        } catch (e: Exception) {
            false
        }
        return check(context, layout, valid, R.string.error_mobile)
    }

    /** The Alt ID may be left empty; else 4 to 20 digits (spaces and dashes aside). */
    fun validateAltId(context: Context, edit: TextInputEditText, layout: TextInputLayout): Either<String, Unit> {
        val text = edit.text.toString().filterNot { it == ' ' || it == '-' }
        return check(context, layout, text.isEmpty() || ALT_ID.matches(text), R.string.error_alt_id)
    }

    fun validateAddress(context: Context, edit: TextInputEditText, layout: TextInputLayout): Either<String, Unit> =
        check(context, layout, edit.text.toString().isNotBlank(), R.string.error_address)

    /** A postal code of the form the chosen country uses. */
    fun validateZipCode(context: Context, edit: TextInputEditText, layout: TextInputLayout, countrySpinner: AppCompatSpinner): Either<String, Unit> {
        val text = edit.text.toString().trim()
        val valid = when (countryOf(countrySpinner.selectedItem?.toString().orEmpty())) {
            Country.UNITED_STATES -> US_ZIP.matches(text)
            Country.CANADA -> CA_POSTAL.matches(text)
            Country.MEXICO -> MX_POSTAL.matches(text)
            null -> text.isNotEmpty()
        }
        return check(context, layout, valid, R.string.error_postal_code)
    }

    fun setupCardNumberInput(context: Context, edit: TextInputEditText, layout: TextInputLayout) = setup(null, edit, layout)

    /** A card number: 8 to 19 digits (spaces and dashes aside); Right with the digits. */
    fun validateCardNumber(context: Context, edit: TextInputEditText, layout: TextInputLayout): Either<String, String> {
        val digits = edit.text.toString().filterNot { it == ' ' || it == '-' }
        return check(context, layout, CARD_NUMBER.matches(digits), R.string.error_card_number).flatMap { Either.right(digits) }
    }

    fun setupPinInput(context: Context, edit: TextInputEditText, layout: TextInputLayout) = setup(null, edit, layout)

    /** A PIN: 4 digits. */
    fun validatePin(context: Context, edit: TextInputEditText, layout: TextInputLayout): Either<String, Unit> =
        check(context, layout, PIN.matches(edit.text.toString()), R.string.error_pin)

    fun validateCountry(context: Context, displayName: String): Either<String, Country> =
        countryOf(displayName)?.let { Either.right(it) } ?: Either.left(context.getString(R.string.error_country))

    private fun check(context: Context, layout: TextInputLayout, valid: Boolean, @StringRes message: Int): Either<String, Unit> =
        if (valid) {
            layout.error = null
            unitRight()
        } else {
            context.getString(message).let {
                layout.error = it
                Either.left(it)
            }
        }

    private fun setup(value: String?, edit: TextInputEditText, layout: TextInputLayout) {
        value?.let(edit::setText)
        layout.error = null
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                layout.error = null
            }
        })
    }
}
