package com.evrovia.allpointsrewards.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Annotation
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder
import com.google.gson.Gson
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import retrofit2.Response
import shared.common.core.auth.Credentials
import shared.common.core.data.config.ServiceConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's shared helpers for talking to its server and showing what it sends. */
object ApiClient {

    val gsonInstance: Gson = Gson()

    fun toJson(body: Any): String = gsonInstance.toJson(body)

    /** POSTs [body] with the app's client, on the io scheduler, and emits the answer's text; an HTTP error fails with [HttpException]. */
    fun httpPostUriSingle(uri: Uri, body: RequestBody): Single<String> = Single.fromCallable {
        val request = Request.Builder().url(uri.toString()).post(body).build()
        AllPointRewardsApplication.instance.okHttpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw HttpException(Response.error<Any>(response.code, text.toResponseBody()))
            text
        }
    }.subscribeOn(Schedulers.io())

    fun logError(t: Throwable) {
        Log.e("AllPointRewards", t.message, t)
    }

    /** Pops the fragment back stack; true when there was something to pop (never once its state is saved). */
    fun onBackPressed(fragmentManager: FragmentManager): Boolean =
        !fragmentManager.isStateSaved && fragmentManager.popBackStackImmediate()

    /** Names the user to analytics. */
    fun identifyUser(guid: String? = null, name: String, email: String?) {
        AllPointRewardsApplication.instance.firebaseAnalytics.apply {
            guid?.let(::setUserId)
            setUserProperty("name", name)
            setUserProperty("email", email)
        }
    }

    /** An image's URL: a full URL as it is, a name of the server's images under its base URL, null for none. */
    fun imageUrl(name: String?): String? = when {
        name.isNullOrBlank() -> null
        name.startsWith("http://") || name.startsWith("https://") -> name
        else -> ServiceConfig.baseUrl() + "Images/" + name.trimStart('/')
    }

    /** The server's fuel-price text (it may hold markup) to [onSuccess], or [onFailure] when there is none. */
    fun formatFuelPrice(price: String?, onSuccess: (Spanned) -> Unit, onFailure: () -> Unit) {
        if (price.isNullOrBlank()) onFailure() else onSuccess(HtmlCompat.fromHtml(price, HtmlCompat.FROM_HTML_MODE_LEGACY))
    }

    /** Markup text (e.g. "1.2 mi" with tags) as styled text. */
    fun toSpanned(text: String): Spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)

    /** The activity that [context] belongs to, unwrapping a view's or a dialog's context wrappers. */
    fun activityOf(context: Context): FragmentActivity {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is FragmentActivity) return current
            current = current.baseContext
        }
        throw IllegalStateException("$context is not in an activity")
    }

    /** Shows [text] in [view], or hides the view when there is none. */
    fun bindText(view: TextView, text: String?) {
        view.text = text
        view.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /** [date] in [pattern], in the locale of [context]. */
    fun formatDate(context: Context, pattern: String, date: Date): String =
        SimpleDateFormat(pattern, getLocale(context) ?: Locale.getDefault()).format(date)

    /** [date] in [pattern], in the device's locale. */
    fun formatDate(pattern: String, date: Date): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)

    /** The locale [context] shows its text in. */
    fun getLocale(context: Context): Locale? = ConfigurationCompat.getLocales(context.resources.configuration)[0]

    /** A typed date with its spaces tidied (trimmed, runs of spaces made one), or null when nothing is typed. */
    fun normalizeDateText(text: String): String? = text.trim().replace(Regex("\\s+"), " ").takeIf { it.isNotEmpty() }

    /**
     * A string resource's text ([text], read with getText) made ready to show: its `%s`, `%1$s`,
     * `%d` places filled with [args], and each of its `<annotation>` spans made clickable. [onClick]
     * gives the action for an annotation; with none, an annotation whose key is "url", "link" or
     * "href" opens its value as a link. Show the result with a LinkMovementMethod.
     */
    fun formatText(text: CharSequence, onClick: (Annotation) -> (() -> Unit)?, vararg args: Any?): CharSequence {
        val builder = SpannableStringBuilder(text)
        if (args.isNotEmpty()) {
            var next = 0
            val places = Regex("%(\\d+\\$)?[sd]").findAll(builder).map { match ->
                val index = match.groups[1]?.value?.dropLast(1)?.toInt()?.minus(1) ?: next++
                match.range to args.getOrNull(index)
            }.toList()
            places.asReversed().forEach { (range, arg) ->
                builder.replace(range.first, range.last + 1, (arg ?: "").let { it as? CharSequence ?: it.toString() })
            }
        }
        builder.getSpans(0, builder.length, Annotation::class.java).forEach { annotation ->
            val start = builder.getSpanStart(annotation)
            val end = builder.getSpanEnd(annotation)
            val action = onClick(annotation)
            val span = when {
                action != null -> object : ClickableSpan() {
                    override fun onClick(widget: View) = action()
                }
                annotation.key in LINK_KEYS -> object : URLSpan(annotation.value) {
                    override fun onClick(widget: View) {
                        try {
                            super.onClick(widget)
                        } catch (e: ActivityNotFoundException) {
                            logError(e)
                        }
                    }
                }
                else -> null
            }
            span?.let { builder.setSpan(it, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
        return builder
    }

    private val LINK_KEYS = setOf("url", "link", "href")

    /** [dp] density-independent pixels in whole pixels of this device's screen. */
    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat()).toInt()

    /** [dp] density-independent pixels in pixels of this device's screen. */
    fun dpToPx(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, AllPointRewardsApplication.instance.resources.displayMetrics)

    /** A listener that passes each event to [previous], then runs [onSelected] when an item is selected. */
    fun chainItemSelectedListener(
        previous: AdapterView.OnItemSelectedListener?,
        onSelected: () -> Unit
    ): AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            previous?.onItemSelected(parent, view, position, id)
            onSelected()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            previous?.onNothingSelected(parent)
        }
    }

    /** The logged-in user's login id, or "0" when nobody is logged in. */
    fun userId(context: Context): String = LoginIdHolder.getData()?.getLoginId() ?: "0"

    /** The logged-in user's credentials as the server takes them, or null when nobody is logged in. */
    fun getAuthToken(context: Context): String? = Credentials.current()

    /** A retailer id as the reward requests send it: Base64 of its UTF-8 bytes, on one line. */
    fun encodeRetailerId(id: String): String = Base64.encodeToString(id.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** [drawable] tinted with [color], both resources of the app. */
    fun tintedDrawable(@DrawableRes drawable: Int, @ColorRes color: Int): Drawable? {
        val context = AllPointRewardsApplication.instance
        return ContextCompat.getDrawable(context, drawable)?.let { DrawableCompat.wrap(it).mutate() }?.apply {
            DrawableCompat.setTint(this, ContextCompat.getColor(context, color))
        }
    }
}
