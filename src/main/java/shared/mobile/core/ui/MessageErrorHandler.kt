package shared.mobile.core.ui

import android.app.Activity
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException
import retrofit2.HttpException
import shared.mobile.core.util.optional.Option
import java.io.IOException

/**
 * The error's message, shown by [show], which calls its second argument when the message goes. A
 * screen's own error (a refusal it made from the server's answer) shows its message; network and
 * HTTP errors the general texts.
 */
fun ErrorDialogs.errorHandler(activity: Activity, show: (String, () -> Unit) -> Unit): (Throwable) -> Option<Nothing> = {
    val own = it.message?.takeUnless { _ -> it is ConnectivityException || it is HttpException || it is IOException }
    show(own ?: message(activity, it)) {}
    Option.empty()
}
