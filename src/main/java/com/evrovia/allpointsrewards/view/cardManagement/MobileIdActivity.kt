/*
 * Hosts the mobile ID card fragment on a screen whose Back and Up both close it and, if a next
 * screen was given, start that screen first. onCreate assigns the three mixins before the fragment
 * is added. The window's barcode display is enabled on every resume and disabled on every pause,
 * so it stays on only while this screen is in front.
 */
package com.evrovia.allpointsrewards.view.cardManagement

import android.content.Intent
import android.os.Bundle
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdCardFragment
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdHost
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdToolbarMixin
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.disableBarcodeDisplay
import com.evrovia.allpointsrewards.view.enableBarcodeDisplay
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.doublekwik.R

/**
 * The mobile ID on its own screen: a given card, or the user's, in [MobileIdCardFragment]. When
 * opened as a step before another screen (Intent.EXTRA_INTENT), leaving it goes on to that screen.
 */
class MobileIdActivity : BaseActivity(), ConnectivityHost, MobileIdHost, ToolbarHost {

    /**
     * These lateinit properties meet the host interfaces and are assigned at the start of
     * onCreate; reading one before then throws UninitializedPropertyAccessException.
     */
    override lateinit var connectivityMixin: ConnectivityState
    override lateinit var mobileIdToolbarMixin: MobileIdToolbarMixin
    override lateinit var toolbarMixin: ToolbarMixin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_id)
        connectivityMixin = ConnectivityState(this)
        mobileIdToolbarMixin = MobileIdToolbarMixin(this)
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.mobile_id)
        }
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores it and adding it again would stack a second copy. With no EXTRA_CARD,
        // the fragment receives null.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, MobileIdCardFragment.newInstance(intent.parcelableExtra<CardData>(EXTRA_CARD)))
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        window.enableBarcodeDisplay()
    }

    /**
     * Disabling happens before super.onPause, mirroring onResume, which enables after
     * super.onResume.
     */
    override fun onPause() {
        window.disableBarcodeDisplay()
        super.onPause()
    }

    /**
     * Up behaves exactly like Back, so the next screen is started either way.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The next screen is started before finish, so it opens as this one closes. Without
     * EXTRA_INTENT the screen only finishes; super.onBackPressed is not called.
     */
    override fun onBackPressed() {
        intent.parcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
        finish()
    }

    companion object {
        private const val EXTRA_CARD = "cardData"

        fun newIntent(card: CardData): Intent =
            Intent(AllPointRewardsApplication.instance, MobileIdActivity::class.java).putExtra(EXTRA_CARD, card)

        /** The user's mobile ID, then [next] (if any) when the user leaves it. */
        fun createIntentWithNext(next: Intent?): Intent? =
            Intent(AllPointRewardsApplication.instance, MobileIdActivity::class.java).apply {
                // A null next adds no extra, so leaving only finishes this screen.
                next?.let { putExtra(Intent.EXTRA_INTENT, it) }
            }
    }
}
