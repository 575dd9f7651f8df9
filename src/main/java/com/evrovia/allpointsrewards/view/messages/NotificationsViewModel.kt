/*
 * Gives the Messages screen the messages stored in the local database as LiveData. It deletes a
 * message first at the server and then locally, running the network call and the database write on
 * an IO thread and delivering the outcome on the main thread.
 */
package com.evrovia.allpointsrewards.view.messages

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.DashboardNotificationsService
import com.evrovia.allpointsrewards.model.InAppNotification
import com.evrovia.allpointsrewards.model.database.notificationsDao
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

/** The Messages screen's data: the messages kept on the device, and deleting one. */
class NotificationsViewModel : ViewModel() {

    private val dao = AllPointRewardsApplication.instance.database.notificationsDao()

    /**
     * Each call makes a new vertical layout manager on the application context.
     */
    fun layoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(AllPointRewardsApplication.instance)

    fun notifications(): LiveData<List<InAppNotification>> = dao.notifications()

    /** Deletes [notification] at the server, then on the device; a refusal fails with [ApiException]. */
    fun deleteNotification(context: Context, notification: InAppNotification): Single<InAppNotification> =
        AllPointRewardsApplication.instance.retrofit.create(DashboardNotificationsService::class.java)
            .deleteNotification(notification)
            .onErrorResumeNext { error: Throwable ->
                Single.error(if (error is HttpException) ApiException(error.message()) else error)
            }
            .map {
                // Runs only after the server call succeeded; any error, mapped or not, skips this
                // step, so the message stays on the device.
                dao.deleteNotifications(listOf(notification))
                notification
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}
