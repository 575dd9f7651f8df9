/*
 * Posts this installation's push token to the server in the background. enqueue schedules a single
 * run under a fixed unique name once a network is connected. doWork then posts the value from
 * token() for the current session. token() returns the stored id, or on first use creates a random
 * UUID and saves it, so every later run sends the same value.
 */
package com.evrovia.allpointsrewards.core.fcm

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evrovia.allpointsrewards.model.v1Service.ConsumerService
import com.evrovia.allpointsrewards.model.v1Service.PushTokenBody
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import shared.base.core.app.session.UserSessionGuide
import java.util.UUID

/**
 * Registers this device's push token with the server for the logged-in account. Firebase Cloud
 * Messaging is not part of this build, so the token is this installation's own id, made once and
 * kept in the preferences.
 */
class PushNotificationTokenWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // When no session token exists, the run counts as done rather than failed, so WorkManager
        // does not retry it.
        if (!UserSessionGuide.hasToken()) return Result.success()
        return try {
            AllPointRewardsApplication.instance.retrofit.create(ConsumerService::class.java)
                .postPushToken(PushTokenBody(token()))
                .blockingGet()
            Result.success()
        } catch (e: Exception) {
            ApiClient.logError(e)
            // Any failure, whether network or server, is logged, and the run is retried with
            // WorkManager's backoff.
            Result.retry()
        }
    }

    companion object {
        private const val NAME = "PushNotificationTokenWorker"
        private const val TOKEN_KEY = "push_token"

        fun token(): String {
            val preferences = AllPointRewardsApplication.instance.preferences
            return preferences.getString(TOKEN_KEY, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(TOKEN_KEY, it).apply() }
        }

        /**
         * With REPLACE, a second call before the first run starts cancels the pending run and
         * queues a fresh one, so at most one post is waiting.
         */
        fun enqueue(): Operation = WorkManager.getInstance(AllPointRewardsApplication.instance).enqueueUniqueWork(
            NAME,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<PushNotificationTokenWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }
}
