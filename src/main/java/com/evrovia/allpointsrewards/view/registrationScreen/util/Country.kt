package com.evrovia.allpointsrewards.view.registrationScreen.util

import android.content.Context
import com.evrovia.doublekwik.R

/**
 * The countries a member can live in and have a mobile number of, by ISO region [code]; in the
 * order of R.array.country_array, which holds their display names.
 */
enum class Country(val code: String) {
    UNITED_STATES("US"),
    CANADA("CA"),
    MEXICO("MX");

    fun displayName(context: Context): String = context.resources.getStringArray(R.array.country_array)[ordinal]
}
