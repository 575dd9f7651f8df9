package com.evrovia.allpointsrewards.model

import android.app.Activity
import com.evrovia.allpointsrewards.core.config.AppConfig
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import retrofit2.http.Body
import retrofit2.http.POST

interface AppLaunchService {
    @POST("CommonService.svc/AppLaunch")
    fun appLaunch(@Body body: AppLaunchBody): Single<SplashScreen>
}

data class AppLaunchBody(val platform: String, val appVersion: String?)

/** The launch check's answer: [quitApp] closes the app for an update, with [messageToUser]. */
data class SplashScreen(val quitApp: Boolean, val messageToUser: String?)

/** Tells the server which app this is, so that it can ask an outdated one to update. */
fun getAppLaunchSingle(activity: Activity, service: AppLaunchService): Single<SplashScreen> =
    service.appLaunch(AppLaunchBody("Android", AppConfig.appVersion())).subscribeOn(Schedulers.io())
