package com.evrovia.allpointsrewards.model

import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

/** The processor's receipt time ("2026-12-16T13:45:00"), or null. */
fun parseZiplineDateTimeFormat(text: String?): Date? = text?.let {
    try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(it)
    } catch (e: ParseException) {
        null
    }
}

/** The amount in [currency] (an ISO code; US dollars when none). */
fun Double.formatMoney(currency: String?): String = NumberFormat.getCurrencyInstance(Locale.US).apply {
    this.currency = Currency.getInstance(currency ?: "USD")
}.format(this)

/** "UNLEADED REGULAR" → "Unleaded Regular". */
fun String.capitalizeEachWord(): String =
    lowercase(Locale.getDefault()).split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.getDefault()) } }
