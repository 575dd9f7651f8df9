/*
 * Keeps in-app notifications in the SQLite table in_app_notifications and publishes them through
 * one LiveData. Each access to db creates the table if it is absent, rawNotifications reads the
 * rows, and insertNotifications and deleteNotifications change rows and then post a fresh read.
 * The companion keeps one instance per AppDatabase, so every caller of notificationsDao() on the
 * same database observes the same LiveData.
 */
package com.evrovia.allpointsrewards.model.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.evrovia.allpointsrewards.model.InAppNotification
import java.util.WeakHashMap

/** The member's messages kept on the device, newest (highest id) first. */
class NotificationsDao(private val database: AppDatabase) {

    /**
     * Has no value until notifications() or a change fills it.
     */
    private val live = MutableLiveData<List<InAppNotification>>()

    /**
     * Runs CREATE TABLE IF NOT EXISTS on every access, so any method can be the first to touch the
     * table.
     */
    private val db: SQLiteDatabase
        get() = database.writableDatabase.apply {
            execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE (inAppNotificationId TEXT PRIMARY KEY, headerText TEXT, infoText TEXT, " +
                    "notificationType TEXT, action TEXT, entityId TEXT, service TEXT, rewardInfoId TEXT)"
            )
        }

    /**
     * Ids are TEXT, so the CAST makes "10" sort above "9". The read runs on the calling thread.
     */
    val rawNotifications: List<InAppNotification>
        get() = db.rawQuery("SELECT * FROM $TABLE ORDER BY CAST(inAppNotificationId AS INTEGER) DESC", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.toNotification() else null }.toList()
        }

    /** The messages, updated after every change made through this DAO. */
    fun notifications(): LiveData<List<InAppNotification>> {
        // Reads the table only on first use; later calls return the LiveData as it stands.
        if (live.value == null) live.postValue(rawNotifications)
        return live
    }

    /**
     * With CONFLICT_REPLACE, an id that is already stored has its row replaced. The transaction
     * makes the batch all or nothing.
     */
    fun insertNotifications(notifications: List<InAppNotification>) {
        db.run {
            beginTransaction()
            try {
                notifications.forEach { insertWithOnConflict(TABLE, null, it.toValues(), SQLiteDatabase.CONFLICT_REPLACE) }
                setTransactionSuccessful()
            } finally {
                // Without setTransactionSuccessful, for example after a throw, this rolls back
                // every insert of the batch.
                endTransaction()
            }
        }
        // Reads after the transaction has ended, so the posted list includes the new rows.
        live.postValue(rawNotifications)
    }

    fun deleteNotifications(notifications: List<InAppNotification>) {
        // Each delete runs on its own, outside a transaction. An id that is not stored deletes
        // nothing.
        notifications.forEach { db.delete(TABLE, "inAppNotificationId = ?", arrayOf(it.inAppNotificationId)) }
        live.postValue(rawNotifications)
    }

    private fun InAppNotification.toValues() = ContentValues().apply {
        put("inAppNotificationId", inAppNotificationId)
        put("headerText", headerText)
        put("infoText", infoText)
        put("notificationType", notificationType)
        put("action", action)
        put("entityId", entityId)
        put("service", service)
        put("rewardInfoId", rewardInfoId)
    }

    /**
     * The argument order must match the InAppNotification constructor.
     */
    private fun Cursor.toNotification() = InAppNotification(
        text("inAppNotificationId")!!, text("headerText"), text("infoText"), text("notificationType"),
        text("action"), text("entityId"), text("service"), text("rewardInfoId")
    )

    /**
     * Throws when the column is absent and gives null for a SQL NULL.
     */
    private fun Cursor.text(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

    companion object {
        private const val TABLE = "in_app_notifications"
        /**
         * Weak keys let a database that is no longer referenced elsewhere be collected together
         * with its DAO.
         */
        private val daos = WeakHashMap<AppDatabase, NotificationsDao>()

        /**
         * Synchronized, so threads that ask at the same time get the same instance.
         */
        @Synchronized
        internal fun of(database: AppDatabase): NotificationsDao = daos.getOrPut(database) { NotificationsDao(database) }
    }
}

/** The one messages DAO of this database, so that every screen sees the same updates. */
fun AppDatabase.notificationsDao(): NotificationsDao = NotificationsDao.of(this)
