package shared.common.lib.android.errors.reporting

import android.content.Context
import android.util.Log

/** Leaves a trail of what the user did, for reading an error report. */
object ErrorReporting {
    fun log(context: Context, message: String) {
        Log.i(context.packageName, message)
    }
}
