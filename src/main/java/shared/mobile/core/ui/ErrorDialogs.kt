/*
 * Turns a Throwable into an AlertDialog and shows it. message picks the text by the error's type.
 * show builds the dialog with a single OK button and runs onDismiss when the dialog closes. Every
 * handler factory returns a lambda that calls show and yields an empty Option. The top-level
 * functions only route to errorHandler, passing the activity and any dismiss callback.
 * defaultErrorHandler is the exception: it returns the error as a failed Result instead.
 */
package shared.mobile.core.ui

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException
import com.evrovia.doublekwik.R
import retrofit2.HttpException
import shared.lib.core.util.result.Result
import shared.mobile.core.util.optional.Option

/**
 * Shows an error in an AlertDialog with OK, then calls the caller's onDismiss. Screens name the
 * handler in several ways; each is this one dialog.
 */
object ErrorDialogs {

    /** A ConnectivityException's text, the HTTP error, else a general text. */
    fun message(context: Context, error: Throwable): String = when (error) {
        is ConnectivityException -> error.message ?: context.getString(R.string.something_went_wrong_message)
        is HttpException -> context.getString(R.string.http_error_message, error.code())
        else -> context.getString(R.string.something_went_wrong_message)
    }

    /**
     * OK has no listener of its own. Pressing it dismisses the dialog, and the dismiss listener
     * then calls onDismiss, as it also does when the dialog is cancelled.
     */
    fun show(context: Context, error: Throwable, onDismiss: () -> Unit = {}): Option<Nothing> {
        AlertDialog.Builder(context)
            .setMessage(message(context, error))
            .setPositiveButton(R.string.ok, null)
            .setOnDismissListener { onDismiss() }
            .show()
        // Returning an empty Option gives every handler here the (Throwable) -> Option<Nothing>
        // shape.
        return Option.empty()
    }

    /**
     * The returned lambda shows a new dialog for each error it is handed.
     */
    fun errorHandler(activity: Activity, onSubmit: () -> Unit = {}): (Throwable) -> Option<Nothing> = { show(activity, it, onSubmit) }

    fun errorDialogHandler(activity: Activity): (Throwable) -> Option<Nothing> = errorHandler(activity)

    fun createErrorHandler(activity: Activity): (Throwable) -> Option<Nothing> = errorHandler(activity)

    /**
     * A null onDismiss becomes an empty lambda, so show always gets a callback.
     */
    fun alertHandler(context: Context, onDismiss: (() -> Unit)? = null): (Throwable) -> Option<Nothing> =
        { show(context, it, onDismiss ?: {}) }
}

fun errorDialogHandler(activity: Activity): (Throwable) -> Option<Nothing> = ErrorDialogs.errorHandler(activity)

fun errorDialog(activity: Activity): (Throwable) -> Option<Nothing> = ErrorDialogs.errorHandler(activity)

/**
 * onNegative runs when the dialog is dismissed, because the dialog has only a positive button.
 */
fun Activity.errorDialogHandler(onNegative: () -> Unit): (Throwable) -> Option<Nothing> = ErrorDialogs.errorHandler(this, onNegative)

fun Activity.errorHandler(onDismiss: () -> Unit): (Throwable) -> Option<Nothing> = ErrorDialogs.errorHandler(this, onDismiss)

fun Activity.errorDialog(onDismiss: () -> Unit): (Throwable) -> Option<Nothing> = ErrorDialogs.errorHandler(this, onDismiss)

fun Activity.showApiErrorDialogs(onDismiss: () -> Unit): (Throwable) -> Option<Nothing> = ErrorDialogs.errorHandler(this, onDismiss)

fun Activity.handler(): (Throwable) -> Option<Nothing> = ErrorDialogs.errorHandler(this)

fun Activity.alert(): (Throwable) -> Option<Nothing> = ErrorDialogs.errorHandler(this)

/** The error dialog for a fragment's screen; hands the error on. */
fun Fragment.defaultErrorHandler(): (Throwable) -> Result<Throwable> = {
    ErrorDialogs.show(requireActivity(), it)
    Result.failure(it)
}
