package com.evrovia.allpointsrewards.view

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.registrationScreen.util.Country
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

/** [phone] as it is written in [country] ("(312) 555-0101"); null when it is not a number there. */
fun ApiClient.formatPhoneNumber(country: Country, phone: String): CharSequence? {
    val util = AllPointRewardsApplication.instance.phoneNumberUtil
    return try {
        util.format(util.parse(phone, country.code), PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
    } catch (e: NumberParseException) {
        null
    }
}
