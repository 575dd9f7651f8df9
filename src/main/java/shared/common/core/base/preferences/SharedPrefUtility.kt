/*
 * The value goes into the application object's preferences, whatever Context is passed.
 */
package shared.common.core.base.preferences

import android.content.Context
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

/** Writes one value to the app's preferences. */
object SharedPrefUtility {
    /**
     * The cast fails unless the app's Application is AllPointRewardsApplication, and apply()
     * writes in the background; a null value removes the key.
     */
    fun writeToSharedPref(context: Context, value: String?, key: String) {
        (context.applicationContext as AllPointRewardsApplication).preferences.edit().putString(key, value).apply()
    }
}
