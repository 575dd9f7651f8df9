package shared.common.core.data.tracking

import android.app.Activity
import android.os.Bundle
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.google.firebase.analytics.FirebaseAnalytics

/** Tells analytics that a screen is shown (Firebase's screen_view, named by the screen's class). */
object ActivityTracker {
    fun track(activity: Activity) {
        AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, activity.title?.toString())
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.javaClass.simpleName)
        })
    }
}
