/*
 * Registers one notification channel, with its id and name read from the application's string
 * resources, at default importance.
 */
package shared.common.lib.android.setup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R

/** Sets up what the app needs before it can notify the user: its notification channel. */
class SetupTask {
    fun run() {
        // Notification channels exist only from API 26 (O), so older versions return before
        // NotificationChannel is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val app = AllPointRewardsApplication.instance
        // Creating a channel again with the same id does not add a second one.
        app.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                app.getString(R.string.notification_channel_id),
                app.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }
}
