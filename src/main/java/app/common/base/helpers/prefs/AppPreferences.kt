package app.common.base.helpers.prefs

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import shared.base.core.app.session.UserSessionGuide

/** The messages' state kept in the app's preferences: the newest message seen, and the toolbar's unread dot. */
object AppPreferences {
    private const val LAST_SEEN_NOTIFICATION_ID = "last_seen_notification_id"
    private const val NOTIFICATION_DOT_VISIBLE = "notification_dot_visible"

    private val preferences get() = AllPointRewardsApplication.instance.preferences

    fun isSignedIn(): Boolean = UserSessionGuide.hasToken()

    fun setLastSeenNotificationId(id: String) = preferences.edit().putString(LAST_SEEN_NOTIFICATION_ID, id).apply()

    /** The id of the newest message the member has seen; "0" before any. */
    fun getLastSeenNotificationId(): String = preferences.getString(LAST_SEEN_NOTIFICATION_ID, null) ?: "0"

    fun setNotificationDotVisible(visible: Boolean) = preferences.edit().putBoolean(NOTIFICATION_DOT_VISIBLE, visible).apply()

    fun isNotificationDotVisible(): Boolean = preferences.getBoolean(NOTIFICATION_DOT_VISIBLE, false)
}
