package com.evrovia.allpointsrewards.view.registrationScreen.util

import java.util.GregorianCalendar

/** A screen that takes the date picked in its DatePickerFragment. */
interface DatePickerHost {
    fun onDateSelected(calendarDate: GregorianCalendar)
}
