/*
 * Shows a date picker that opens on today and blocks later dates, then passes the chosen date to
 * the hosting activity, which must implement DatePickerHost or the cast throws.
 */
package com.evrovia.allpointsrewards.view.registrationScreen.util

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import java.util.GregorianCalendar

/** A date picker that hands the picked date to its activity, a [DatePickerHost]. Opens on today. */
class DatePickerFragment() : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val today = Calendar.getInstance()
        // The picker's month is zero-based, as GregorianCalendar expects, so March arrives as 2
        // and passes through unchanged.
        return DatePickerDialog(
            requireContext(),
            { _, year, month, dayOfMonth -> (activity as DatePickerHost).onDateSelected(GregorianCalendar(year, month, dayOfMonth)) },
            today[Calendar.YEAR],
            today[Calendar.MONTH],
            today[Calendar.DAY_OF_MONTH]
        ).apply { datePicker.maxDate = today.timeInMillis }
    }
}
