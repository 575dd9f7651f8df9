package com.evrovia.allpointsrewards.view.cardManagement

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder
import com.evrovia.doublekwik.R

/**
 * Smallest host for the registration gate's call: shows the new member's mobile ID (their member
 * number) and, on Continue, opens the screen the member was going to. The cards area owns this
 * screen; its full version replaces this one.
 */
class MobileIdActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.registration_mobile_id_activity)
        findViewById<TextView>(R.id.mobile_id).text = LoginIdHolder.getData()?.getLoginId()
        findViewById<Button>(R.id.continue_button).setOnClickListener {
            @Suppress("DEPRECATION")
            (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let(::startActivity)
            finish()
        }
    }

    companion object {
        /** The mobile ID screen, going on to [next] (if any) when the member continues. */
        fun createIntentWithNext(next: Intent?): Intent? =
            Intent(AllPointRewardsApplication.instance, MobileIdActivity::class.java).putExtra(Intent.EXTRA_INTENT, next)
    }
}
