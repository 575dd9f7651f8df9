package shared.common.core.data.tracking

import android.app.Activity
import android.os.Bundle
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Tells analytics that a screen is shown (Firebase's screen_view, named by the screen's class), and
 * counts how often each tracked screen (by its number) was opened, in the app's preferences.
 */
object ActivityTracker {
    fun track(activity: Activity) {
        AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, activity.title?.toString())
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.javaClass.simpleName)
        })
    }

    fun track(screen: Int) {
        val preferences = AllPointRewardsApplication.instance.preferences
        val key = "activity_tracker_$screen"
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply()
    }

    /** How often [screen] was opened. */
    fun count(screen: Int): Int = AllPointRewardsApplication.instance.preferences.getInt("activity_tracker_$screen", 0)
}
