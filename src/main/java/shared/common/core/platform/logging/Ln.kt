/*
 * Writes debug messages to Logcat under one fixed tag.
 */
package shared.common.core.platform.logging

import android.util.Log

object Ln {
    fun d(message: String) {
        Log.d("AllPointRewards", message)
    }
}
