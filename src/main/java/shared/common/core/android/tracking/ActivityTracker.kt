package shared.common.core.android.tracking

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

/** Counts how often each tracked screen (by its number) was opened, in the app's preferences. */
object ActivityTracker {

    fun track(screen: Int) {
        val preferences = AllPointRewardsApplication.instance.preferences
        val key = "activity_tracker_$screen"
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply()
    }

    /** How often [screen] was opened. */
    fun count(screen: Int): Int = AllPointRewardsApplication.instance.preferences.getInt("activity_tracker_$screen", 0)
}
