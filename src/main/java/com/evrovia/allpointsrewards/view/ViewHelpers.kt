package com.evrovia.allpointsrewards.view

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Parcelable
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.graphics.ColorUtils
import androidx.core.text.HtmlCompat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Small helpers that the screens share.

/** The text, or null when it is null or blank. */
fun nullIfBlank(text: String?): String? = text?.takeIf { it.isNotBlank() }

/** The String extra under [key], or null when there is none. */
fun Intent.stringExtra(key: String): String? = getStringExtra(key)

/** The Parcelable extra under [key], or null when there is none or it is of another type. */
inline fun <reified T : Parcelable> Intent.parcelableExtra(key: String): T? =
    @Suppress("DEPRECATION") getParcelableExtra<Parcelable>(key) as? T

/**
 * A date as the server writes it: ISO 8601 ("2024-03-01T10:00:00Z", with or without fraction of a
 * second or offset; a time without a zone is UTC), "2024-03-01 10:00:00", a date alone, or the WCF
 * form "/Date(1709287200000+0000)/". Null when the text is none of these.
 */
fun String.asDate(): Date? {
    val text = trim()
    WCF_DATE.matchEntire(text)?.let { return Date(it.groupValues[1].toLong()) }
    val iso = text.replace(' ', 'T').replace(Regex("(\\.\\d{3})\\d+"), "$1")
        .replace(Regex("Z$"), "+0000").replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
    for (pattern in SERVER_DATE_PATTERNS) {
        val format = SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }
        try {
            return format.parse(iso) ?: continue
        } catch (_: ParseException) {
        }
    }
    return null
}

private val WCF_DATE = Regex("/Date\\((-?\\d+)([+-]\\d{4})?\\)/")

private val SERVER_DATE_PATTERNS = listOf(
    "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
    "yyyy-MM-dd'T'HH:mm:ssZ",
    "yyyy-MM-dd'T'HH:mm:ss.SSS",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd'T'HH:mm",
    "yyyy-MM-dd"
)

/** Keeps the screen on and at full brightness, so that a barcode on it can be scanned. */
fun Window.enableBarcodeDisplay() {
    addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    attributes = attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL }
}

/** Undoes [enableBarcodeDisplay]: the screen may turn off, and the user's brightness applies again. */
fun Window.disableBarcodeDisplay() {
    clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    attributes = attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
}

/** Changes the status bar's colour from [from] to [to], fading over [durationMs]. */
fun Activity.applyStatusBarColor(from: Int, to: Int, durationMs: Long = 300) {
    ValueAnimator.ofArgb(from, to).apply {
        duration = durationMs
        addUpdateListener { window.statusBarColor = it.animatedValue as Int }
    }.start()
}

/** [color] a fifth of the way to black, for a status bar above a darker screen. */
fun darken(color: Int): Int = ColorUtils.blendARGB(color, Color.BLACK, 0.2f)

/** This colour, partly see-through, for a status bar over an overlay. */
fun Int.withAlpha(): Int = ColorUtils.setAlphaComponent(this, 0xCC)

/** Shows the soft keyboard for the view that has the focus in [activity]. */
fun showKeyboard(activity: Activity) {
    activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    activity.currentFocus?.let { view ->
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}

/** A distance such as "1.2345 mi" with its number to one decimal place ("1.2 mi"); other text as it is. */
fun String.formatDistance(): String {
    val number = substringBefore(' ')
    val value = number.toDoubleOrNull() ?: return this
    return String.format(Locale.US, "%.1f", value) + removePrefix(number)
}

/** A fuel price, which may hold markup, as plain text; null when it has none. */
fun String.formatPrice(): String? =
    nullIfBlank(HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim())

/** [block] as a callback that logs, instead of throwing, what fails in it. */
fun wrapCallback(block: () -> Unit): () -> Unit = {
    try {
        block()
    } catch (e: Exception) {
        ApiClient.logError(e)
    }
}
