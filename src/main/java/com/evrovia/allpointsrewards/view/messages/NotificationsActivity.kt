package com.evrovia.allpointsrewards.view.messages

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.work.WorkInfo
import com.google.android.material.snackbar.Snackbar
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelTracker
import com.evrovia.allpointsrewards.model.InAppNotification
import com.evrovia.allpointsrewards.view.catalogRewardDetail.RewardDetailActivity
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.DealDetailScreen
import com.evrovia.allpointsrewards.view.launcher.MyRewardsDetailsScreen
import com.evrovia.allpointsrewards.view.launcher.PlacesDetailScreen
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity
import com.evrovia.doublekwik.R
import app.common.base.helpers.matches
import app.common.base.helpers.prefs.AppPreferences
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_notification.*

class NotificationsActivity : BaseActivity(), ToolbarHost, ConnectivityHost {

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var connectivityMixin: ConnectivityState
    private lateinit var viewModel: NotificationsViewModel

    companion object {

        fun createIntent(): Intent {
            val intent = Intent(AllPointRewardsApplication.instance, NotificationsActivity::class.java)
            return RegisterActivity.createIntentWithNext(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        toolbarMixin = ToolbarMixin(this)
        connectivityMixin = ConnectivityState(this)
        onCreateToolbarMixin { title = getString(R.string.messages) }
        viewModel = ViewModelProviders.of(this).get(NotificationsViewModel::class.java)
        val adapter = NotificationsAdapter(this,
            { navigateToNotificationTarget(it) },
            { deleteNotification(it) }
        )
        notifications.layoutManager = viewModel.layoutManager()
        notifications.adapter = adapter
        viewModel.notifications().observe(this) { onNotificationsChanged(adapter, this, it) }
        GetMessagesWorker.enqueue()
        refresh.setColorSchemeResources(R.color.primary)
        refresh.setOnRefreshListener { refreshNotifications() }
        GetMessagesWorker.getWorkInfoLiveData().observe(this) { updateRefreshState(this, it) }
    }

    private fun showErrorSnackbar() {
        val snackbar = Snackbar.make(findViewById<View>(R.id.coordinator_layout), getString(R.string.something_went_wrong), Snackbar.LENGTH_LONG)
        snackbar.show()
    }

    private fun deleteNotification(notification: InAppNotification): Disposable {
        return viewModel.deleteNotification(this, notification).subscribe(
            { onNotificationDeleted(it) },
            { handleDeleteError(this,it) }
        )
    }

    /**
     * Opens the screen that the notification's action points to and tracks the click.
     * - A reward notification opens [RewardDetailActivity] when the service is 'api2',
     * otherwise [MyRewardsDetailsScreen].
     */
    @Suppress("LocalVariableName")
    private fun navigateToNotificationTarget(notification: InAppNotification) {

        val mixpanelProperties = mutableMapOf(
            "Notification Title" to (notification.headerText ?: ""),
            "Notification Message" to (notification.infoText ?: ""),
            "Notification Type" to (notification.notificationType ?: ""),
            "Notification ID" to notification.inAppNotificationId
        )

        val action =
                notification.action?.toLowerCase()
        var intent: Intent? = null

        when {
            action == "RewardDetails".toLowerCase() -> {

                mixpanelProperties["Navigated To"] = "Reward Offer"
                mixpanelProperties["Detail ID"] = notification.entityId ?: ""

                if (notification.service matches "api2") {
                    intent =
                            RewardDetailActivity.createIntent(notification.entityId ?: "")
                }
                else {
                    intent = MyRewardsDetailsScreen.createIntent(
                        notification.entityId ?: "",
                        notification.rewardInfoId,
                        rewardId = if (notification.rewardInfoId?.trim() == "1"
                                || notification.rewardInfoId?.trim() == "2") notification.entityId else ""
                    )
                }
            }
            action == "DealDetails".toLowerCase() -> {

                mixpanelProperties["Navigated To"] = "Deal Offer"
                mixpanelProperties["Detail ID"] = notification.entityId ?: ""

                intent = DealDetailScreen.createIntent(notification.entityId ?: "")
            }
            action == "PlaceDetails".toLowerCase() -> {

                mixpanelProperties["Navigated To"] = "Place Detail"
                mixpanelProperties["Detail ID"] = notification.entityId ?: ""

                intent = PlacesDetailScreen.newIntent(notification.entityId ?: "")
            }
        }
        if (intent != null) {

            startActivity(intent)

            // Mixpanel Event
            MixpanelTracker.HomescreenNotificationClicked.track(mixpanelProperties)
        }
    }

    private fun handleDeleteError(activity: NotificationsActivity, error: Throwable) {
        if (error is ApiException) {
            activity.showErrorSnackbar()
        }
    }

    private fun updateRefreshState(activity: NotificationsActivity, workInfoList: List<WorkInfo>) {

        val isDone = workInfoList.all { it.state.isFinished }
        if (isDone) {
            activity.refresh.isRefreshing = false
            val isError = workInfoList.isNotEmpty() && workInfoList.all { it.state == WorkInfo.State.FAILED }
            if (isError) {
                activity.showErrorSnackbar()
            }
        }
    }

    private fun onNotificationDeleted(notification: InAppNotification) {

    }

    private fun onNotificationsChanged(adapter: NotificationsAdapter, activity: NotificationsActivity, notifications: List<InAppNotification>) {
        adapter.updateItems(notifications)
        if(notifications.size > 0){
            activity.empty.visibility = View.GONE
        }  else{
            activity.empty.visibility = View.VISIBLE
        }
        notifications.firstOrNull()?.let {
            AppPreferences.setLastSeenNotificationId(it.inAppNotificationId)
        }
    }

    private fun refreshNotifications() {
        GetMessagesWorker.enqueue()
    }
}
