/*
 * Optional payment-card step with two buttons, one to link a card and one to skip. Skip starts the
 * EXTRA_INTENT next screen, if this activity's intent carries one, and then finishes. Linking
 * opens RewardCardDetailActivity, and its result comes back through onActivityResult. Only an
 * ActivityResultCode.Registered result continues to the next screen and closes this one. Any other
 * result leaves the user here to try again or skip.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.view.cardManagement.ActivityResultCode
import com.evrovia.allpointsrewards.view.cardManagement.RewardCardDetailActivity
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.doublekwik.R

class RegisterEasyPayActivity : AppCompatActivity(), ToolbarHost {

    override lateinit var toolbarMixin: ToolbarMixin

    companion object {
        /**
         * Passes a fixed card-type key to RewardCardDetailActivity. The view argument is not used.
         */
        private fun onLinkCardClicked(activity: RegisterEasyPayActivity, view: View) {
            RewardCardDetailActivity.start(activity, "ZIPLINE_PAYMENT_CARD")
        }

        /**
         * The next screen is started before finish(), so this activity is never left on the back
         * stack behind it. With no next intent, the activity just closes.
         */
        private fun onSkipClicked(activity: RegisterEasyPayActivity, view: View) {
            activity.extractNextIntent()?.let {
                activity.startActivity(it)
            }
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.register_easy_pay_activity)

        toolbarMixin = ToolbarMixin(this)

        onCreateToolbarMixin {
            setDisplayHomeAsUpEnabled(false)
            setTitle(getString(R.string.app_name))
        }

        // The !! throws at creation if the layout lacks either button.
        findViewById<Button>(R.id.link_card_button)!!.setOnClickListener {
            onLinkCardClicked(this, it)
        }
        findViewById<Button>(R.id.skip_button)!!.setOnClickListener {
            onSkipClicked(this, it)
        }
    }

    private fun extractNextIntent(): Intent? {
        // A missing extra, or one that isn't an Intent, yields null through the safe cast. Callers
        // then just finish without starting anything.
        return intent.extras?.get(Intent.EXTRA_INTENT) as? Intent
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // RewardCardDetailActivity.handleResult decides whether this result belongs to it. The
        // handler only reacts to Registered.
        RewardCardDetailActivity.handleResult(requestCode, resultCode, data)  { result ->
            when (result) {
                ActivityResultCode.Registered -> run {
                    extractNextIntent()?.let {
                        startActivity(it)
                    }
                    finish()
                }
                else -> { }
            }
        }
    }
}
