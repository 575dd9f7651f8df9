package com.evrovia.allpointsrewards.view.messages

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evrovia.allpointsrewards.model.DashboardNotifications
import com.evrovia.allpointsrewards.model.DashboardNotificationsService
import com.evrovia.allpointsrewards.model.database.NotificationsDao
import com.evrovia.allpointsrewards.model.database.notificationsDao
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.ApiClient
import app.common.base.helpers.prefs.AppPreferences
import io.reactivex.Single

class GetMessagesWorker constructor(
    private val context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    private val notificationsDao: NotificationsDao =
        AllPointRewardsApplication.instance.database.notificationsDao()
    private val dashboardNotificationsService: DashboardNotificationsService =
        AllPointRewardsApplication.instance.retrofit
            .create(DashboardNotificationsService::class.java)

    companion object {

        fun getWorkInfoLiveData(): LiveData<List<WorkInfo>> =
            WorkManager.getInstance(AllPointRewardsApplication.instance).getWorkInfosForUniqueWorkLiveData("GetMessagesWorker")

        fun enqueue(): Operation? {
            return if (AppPreferences.isSignedIn()) {
                val workRequest = OneTimeWorkRequestBuilder<GetMessagesWorker>()
                    .addTag("GetMessagesWorker")
                    .build()

                WorkManager
                    .getInstance(AllPointRewardsApplication.instance)
                    .enqueueUniqueWork("GetMessagesWorker", ExistingWorkPolicy.KEEP, workRequest)
            }
            else {
                null
            }
        }
    }

    private fun syncNotifications(dashboardNotifications: DashboardNotifications): Single<Unit> {
        dashboardNotifications
            .inAppNotification
            ?.let { serverNotifications ->
                try {
                    val currentMessages = notificationsDao.rawNotifications
                    // Delete messages in the database that are no longer in network messages
                    val toDeleteList = currentMessages - serverNotifications
                    if (serverNotifications.isNotEmpty()) {
                        notificationsDao.insertNotifications(serverNotifications)
                    }
                    if (toDeleteList.isNotEmpty()) {
                        notificationsDao.deleteNotifications(toDeleteList)
                    }
                }
                catch (error: Exception) {
                    ApiClient.logError(error)
                    return Single.error(error)
                }
            }
        return Single.just(Unit)
    }

    override fun doWork(): Result {
        if (AppPreferences.isSignedIn().not()) {
            return Result.success()
        }
        try {
            dashboardNotificationsService.getDashboardNotifications()
                .flatMap { syncNotifications(it) }
                .blockingGet()
        }
        catch (error: Throwable) {
            return Result.failure()
        }
        return Result.success()
    }
}
