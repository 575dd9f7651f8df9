package shared.mobile.core.ui

import android.app.Activity
import shared.mobile.core.util.optional.Option

/** The error dialog for [activity], also handing the shown message and the error to [onShown]. */
fun ErrorDialogs.errorHandler(activity: Activity, onShown: (message: CharSequence?, error: Throwable) -> Unit): (Throwable) -> Option<Nothing> = { error ->
    show(activity, error)
    onShown(message(activity, error), error)
    Option.empty()
}
