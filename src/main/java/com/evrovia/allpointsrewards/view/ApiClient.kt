package com.evrovia.allpointsrewards.view

import android.net.Uri
import android.text.Spanned
import android.util.Log
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentManager
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.google.gson.Gson
import io.reactivex.Single
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import retrofit2.Response
import shared.common.core.data.config.ServiceConfig

/** The app's shared helpers for talking to its server and showing what it sends. */
object ApiClient {

    val gsonInstance: Gson = Gson()

    fun toJson(body: Any): String = gsonInstance.toJson(body)

    /** POSTs [body] with the app's client and emits the answer's text; an HTTP error fails with [HttpException]. */
    fun httpPostUriSingle(uri: Uri, body: RequestBody): Single<String> = Single.fromCallable {
        val request = Request.Builder().url(uri.toString()).post(body).build()
        AllPointRewardsApplication.instance.okHttpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw HttpException(Response.error<Any>(response.code, text.toResponseBody()))
            text
        }
    }

    fun logError(t: Throwable) {
        Log.e("AllPointRewards", t.message, t)
    }

    /** Pops the fragment back stack; true when there was something to pop. */
    fun onBackPressed(fragmentManager: FragmentManager): Boolean = fragmentManager.popBackStackImmediate()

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
}
