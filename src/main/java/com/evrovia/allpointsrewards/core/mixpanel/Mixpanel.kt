package com.evrovia.allpointsrewards.core.mixpanel

import android.os.Bundle
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

/** The product events the app tracks; each goes out with the next [MixpanelHelper.flush]. */
enum class MixpanelTracker(val eventName: String) {
    SignIn("Sign In"),
    SignUp("Sign Up"),
    ProfileUpdate("Profile Update"),
    OfferViewed("Offer Viewed"),
    Feedback("Feedback"),
    MobileIdViewed("Mobile ID Viewed"),
    HomescreenNotificationClicked("Homescreen Notification Clicked");

    fun track(properties: Map<String, Any?> = emptyMap()) = MixpanelHelper.track(eventName, properties)
}

/** Queues tracked events and sends them to the app's analytics on [flush]. */
object MixpanelHelper {

    private val pending = mutableListOf<Pair<String, Map<String, Any?>>>()

    @Synchronized
    fun track(eventName: String, properties: Map<String, Any?>) {
        pending += eventName to properties
    }

    @Synchronized
    fun flush() {
        val analytics = AllPointRewardsApplication.instance.firebaseAnalytics
        pending.forEach { (name, properties) ->
            val params = Bundle().apply { properties.forEach { (key, value) -> putString(key, value?.toString()) } }
            analytics.logEvent(name.replace(' ', '_'), params)
        }
        pending.clear()
    }
}
