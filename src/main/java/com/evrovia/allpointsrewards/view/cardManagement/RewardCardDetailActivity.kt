package com.evrovia.allpointsrewards.view.cardManagement

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.doublekwik.R
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import shared.mobile.core.ui.ErrorDialogs

/**
 * One reward card: a linked card in [CardDetailFragment], a programme's card that is not linked
 * yet in [AddRewardCardFragment]. Opened with the card, or with a card type, whose card it then
 * loads from the server.
 */
class RewardCardDetailActivity : BaseActivity(), ConnectivityHost, ToolbarHost {

    override lateinit var connectivityMixin: ConnectivityState
    override lateinit var toolbarMixin: ToolbarMixin
    private var loading: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_card_detail)
        connectivityMixin = ConnectivityState(this)
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.reward_card)
        }
        if (savedInstanceState != null) return
        val card = intent.parcelableExtra<CardData>(EXTRA_CARD)
        if (card != null) {
            show(card)
        } else {
            loading = loadCard(intent.stringExtra(EXTRA_CARD_TYPE).orEmpty())
                .subscribe(::show) { ErrorDialogs.show(this, it) { finish() } }
        }
    }

    override fun onDestroy() {
        loading?.dispose()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        if (!ApiClient.onBackPressed(supportFragmentManager)) super.onBackPressed()
    }

    /** The user's card of [cardType], or the programme's card when none is linked. */
    private fun loadCard(cardType: String): Single<CardData> =
        AllPointRewardsApplication.instance.retrofit.create(CardsService::class.java)
            .getCards(cardType)
            .map { cards -> cards.firstOrNull { it?.cardType.equals(cardType, ignoreCase = true) } ?: throw CardNotFoundException(cardType) }
            .compose(connectivityTransformer())

    private fun show(card: CardData) {
        supportActionBar?.title = card.description ?: getString(R.string.reward_card)
        val transaction = supportFragmentManager.beginTransaction()
        if (card.number.isNullOrBlank()) {
            transaction.add(R.id.fragment_container, AddRewardCardFragment.newInstance(card))
        } else {
            transaction.addCardFragment(R.id.fragment_container, card)
        }
        transaction.commit()
    }

    /** The server has no programme of the card type asked for. */
    class CardNotFoundException(cardType: String) : Exception("No $cardType card")

    companion object {
        private const val EXTRA_CARD = "cardData"
        private const val EXTRA_CARD_TYPE = "cardType"
        private const val REQUEST_CODE = 0x52C

        /** The screen of [card]; what it reports goes on to whoever started the screen that opens it (forwarded). */
        fun newIntent(card: CardData): Intent =
            Intent(AllPointRewardsApplication.instance, RewardCardDetailActivity::class.java).putExtra(EXTRA_CARD, card)
                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)

        /** Opens the user's card of [cardType] (to link it when it isn't); the answer comes to [handleResult]. */
        fun start(activity: Activity, cardType: String) {
            activity.startActivityForResult(
                Intent(activity, RewardCardDetailActivity::class.java).putExtra(EXTRA_CARD_TYPE, cardType), REQUEST_CODE
            )
        }

        /** [handler]'s answer for what the card screen opened by [start] reports; null for another screen's result. */
        fun <A> handleResult(requestCode: Int, resultCode: Int, data: Intent?, handler: (ActivityResultCode) -> A): A? {
            if (requestCode != REQUEST_CODE) return null
            return handler(ActivityResultCode.values().getOrNull(resultCode) ?: ActivityResultCode.Unregistered)
        }
    }
}
