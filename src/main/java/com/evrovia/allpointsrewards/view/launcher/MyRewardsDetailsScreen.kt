/*
 * Shows one reward, fetched by the ids in its intent, and lets an earned reward be claimed.
 * onCreate sets up the toolbar and connectivity state, then sends the reward details request. The
 * answer passes through the error check and the progress bar to showReward, and a failure goes to
 * an error handler that finishes the screen. The request is disposed together with the screen.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.model.GetRewardDetailsBody
import com.evrovia.allpointsrewards.model.RewardDetails
import com.evrovia.allpointsrewards.model.RewardsService
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.doublekwik.R
import io.reactivex.disposables.Disposable
import shared.mobile.core.ui.ErrorDialogs

/**
 * One reward of a loyalty programme with the user's status in it. An earned reward ("1" or "2")
 * can be claimed in store; "Where to use it" lists the places that take it.
 */
class MyRewardsDetailsScreen : AppCompatActivity(), ToolbarHost, ConnectivityHost {

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var connectivityMixin: ConnectivityState
    private var loadDisposable: Disposable? = null

    /**
     * A missing extra gives an empty reward id.
     */
    private val rewardId: String get() = intent.getStringExtra(KEY_REWARD_ID).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reward_detail_activity)
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin {
            setTitle(getString(R.string.reward_details))
            setDisplayHomeAsUpEnabled(true)
        }
        // This is set before the request is built, because connectivityTransformer is called on
        // this screen as its host.
        connectivityMixin = ConnectivityState(this)
        val progressBar = findViewById<View>(R.id.progress_bar)
        // The retailer and earned reward ids are null when the screen was opened through
        // createIntent, which does not put them.
        val body = GetRewardDetailsBody(rewardId, intent.getStringExtra(KEY_PROGRAM_RETAILER_ID), intent.getStringExtra(KEY_EARNED_REWARD_ID))
        // orErrorSingle turns an error payload into a failure. The progress transformer comes
        // after it, so its end callback, which hides the bar, also covers those failures.
        loadDisposable = AllPointRewardsApplication.instance.retrofit.create(RewardsService::class.java)
            .getRewardDetails(body)
            .compose(connectivityTransformer())
            .flatMap { it.orErrorSingle }
            .compose(DialogHelper.progressTransformer<RewardDetails>(
                { progressBar.visibility = View.VISIBLE }, { progressBar.visibility = View.GONE }))
            .subscribe(::showReward) { ErrorDialogs.errorHandler(this, onSubmit = ::finish)(it) }
    }

    private fun showReward(reward: RewardDetails) {
        findViewById<View>(R.id.content_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.title).text = reward.rewardTitle
        // Offer and description are joined with a newline, skipping nulls. For example, an offer
        // of "Free coffee" with no description shows just that line, and with neither present
        // bindText gets null.
        ApiClient.bindText(findViewById(R.id.description), listOfNotNull(reward.rewardOffer, reward.rewardDescription).joinToString("\n").ifEmpty { null })
        ApiClient.bindText(findViewById(R.id.expiration), reward.earnStatusMessage)
        ApiClient.bindText(findViewById(R.id.fine_print), reward.finePrint)
        ApiClient.imageUrl(reward.rewardImage)?.let { GlideApp.with(this).load(it).into(findViewById<ImageView>(R.id.image)) }
        // The server's earn status is used first, and the intent's only when the server's is null.
        // If both are null, the reward counts as not earned.
        val earned = (reward.earnStatus ?: intent.getStringExtra(KEY_EARN_STATUS)).let { it == "1" || it == "2" }
        findViewById<Button>(R.id.claim_button).apply {
            // The claim button needs both an earned status and an earned reward id.
            visibility = if (earned && reward.rewardEarnedId != null) View.VISIBLE else View.GONE
            setOnClickListener { startActivity(ClaimActivity.newRewardIntent(reward, null)) }
        }
        findViewById<Button>(R.id.locations_button).setOnClickListener {
            startActivity(PlacesListScreen.createIntent(rewardId, headerText = reward.rewardTitle, navigatedFromRewardScreen = true))
        }
    }

    /**
     * The up arrow finishes this screen and consumes the event.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) true.also { finish() } else super.onOptionsItemSelected(item)

    override fun onDestroy() {
        // Disposing keeps a request still under way from calling showReward after the screen is
        // gone.
        loadDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * createIntent puts only the reward id and earn status. newIntent also puts the retailer and
     * earned reward ids, which go into the details request.
     */
    companion object {
        private const val KEY_REWARD_ID = "rewardId"
        private const val KEY_EARN_STATUS = "earnStatus"
        private const val KEY_PROGRAM_RETAILER_ID = "programRetailerId"
        private const val KEY_EARNED_REWARD_ID = "earnedRewardId"

        /** From a message: [entityId] is the reward, [rewardInfoId] its earn status. */
        fun createIntent(entityId: String, rewardInfoId: String?, rewardId: String?): Intent =
            Intent(AllPointRewardsApplication.instance, MyRewardsDetailsScreen::class.java)
                .putExtra(KEY_REWARD_ID, entityId)
                .putExtra(KEY_EARN_STATUS, rewardInfoId)

        /** From a reward row of a programme. */
        fun newIntent(
            rewardId: String,
            earnStatus: String,
            programRetailerId: String,
            loyaltyConsumerId: String?,
            rewardOffer: String? = null,
            earnedRewardId: String? = null
        ): Intent = Intent(AllPointRewardsApplication.instance, MyRewardsDetailsScreen::class.java)
            .putExtra(KEY_REWARD_ID, rewardId)
            .putExtra(KEY_EARN_STATUS, earnStatus)
            .putExtra(KEY_PROGRAM_RETAILER_ID, programRetailerId)
            .putExtra(KEY_EARNED_REWARD_ID, earnedRewardId)
    }
}
