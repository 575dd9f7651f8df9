/*
 * Stand-in for Crashlytics Answers, which no registry serves: events are written to the log.
 * Only the members that the app calls.
 */
package com.crashlytics.android.answers

import android.util.Log

class CustomEvent(val name: String) {
    val attributes = mutableMapOf<String, Any?>()

    fun putCustomAttribute(key: String, value: String?): CustomEvent = apply { attributes[key] = value }
}

class Answers private constructor() {
    fun logCustom(event: CustomEvent) {
        Log.i("Answers", "${event.name} ${event.attributes}")
    }

    companion object {
        private val instance = Answers()
        fun getInstance(): Answers = instance
    }
}
