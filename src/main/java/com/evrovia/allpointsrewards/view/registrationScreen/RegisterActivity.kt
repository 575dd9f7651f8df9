/*
 * Registration entry screen: it builds intents that open this activity, launches it for a result,
 * and turns the returned result code back into a RegistrationResult. The next screen travels as an
 * EXTRA_INTENT extra, which RegisterFragment reads later. The fragment inside the layout sets
 * result codes as RegistrationResult ordinals, and handleResult decodes them. onCreate sets up the
 * toolbar and logs one analytics event each time it runs.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.doublekwik.R
import shared.base.core.app.session.UserSessionGuide

class RegisterActivity : AppCompatActivity(), ToolbarHost {

    override lateinit var toolbarMixin: ToolbarMixin

    companion object {
        fun createIntent(): Intent {
            return Intent(AllPointRewardsApplication.instance, RegisterActivity::class.java)
        }

        /**
         * When UserSessionGuide.hasToken() is true, the caller gets nextIntent back unchanged, so
         * registration is skipped entirely. Otherwise nextIntent rides along as EXTRA_INTENT,
         * which the fragment starts after a sign-up or login.
         */
        fun createIntentWithNext(nextIntent: Intent): Intent {
            if (UserSessionGuide.hasToken()) {
                return nextIntent
            }
            return Intent(AllPointRewardsApplication.instance, RegisterActivity::class.java)
                .putExtra(Intent.EXTRA_INTENT, nextIntent)
        }

        /**
         * The intent from createIntent carries no next intent, so a later success only finishes
         * with a result.
         */
        fun start(activity: Activity) {
            activity.startActivityForResult(createIntent(), requestCode())
        }

        /**
         * Returns null when the request code isn't ours or the result code doesn't match any
         * RegistrationResult. Otherwise it returns whatever resultHandler returns.
         */
        fun <A> handleResult(requestCode: Int, resultCode: Int, data: Intent?, resultHandler: (RegistrationResult) -> A): A? {
            if (requestCode != requestCode()) {
                return null
            }

            // Result codes are RegistrationResult ordinals. Activity.RESULT_OK (-1), or any code
            // past the last entry, gives null from getOrNull.
            val registrationResult = RegistrationResult.values().getOrNull(resultCode) ?: return null

            return resultHandler(registrationResult)
        }

        // Request code derived from the fragment's class name, kept within 16 bits
        private fun requestCode(): Int {
            // The mask keeps the value between 0 and 65535, as the AndroidX activity result API
            // requires for request codes.
            return (RegisterFragment::class.java.name.hashCode()) and 0xffff
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.register_activity)

        toolbarMixin = ToolbarMixin(this)

        onCreateToolbarMixin {
            setDisplayHomeAsUpEnabled(false)
            setTitle(getString(R.string.app_name))
        }

        // Tags the event with content type "registration". A recreated activity runs onCreate
        // again and logs another event.
        AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(
            FirebaseAnalytics.Event.SELECT_CONTENT,
            Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "registration")
            }
        )
    }
}
