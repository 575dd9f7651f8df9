/*
 * Shows one deal, fetched by the id in its intent. onCreate sets the layout, toolbar and favourite
 * item, then runs the details call through load, which shows the progress bar and closes the
 * screen on error. showDeal then fills the views and wires the buttons and the favourite calls to
 * the same deals service.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.FavoriteDealBody
import com.evrovia.allpointsrewards.model.GetDealDetailsBody
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity
import com.evrovia.doublekwik.R

/**
 * One deal (opened from a deal row or a message): its image and text, the favourite item, and
 * where it can be used.
 */
class DealDetailScreen : FavoriteMenuScreen() {

    private lateinit var dealsService: DealsService

    /**
     * A missing extra gives an empty id, which is still sent.
     */
    private val dealId: String get() = intent.getStringExtra(KEY_DEAL_ID).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before load, which uses the connectivity state and the progress bar that
        // this call sets up.
        setFavoriteContentView(R.layout.deal_detail_activity, getString(R.string.deal_details))
        dealsService = AllPointRewardsApplication.instance.retrofit.create(DealsService::class.java)
        load(dealsService.getDealDetails(GetDealDetailsBody(dealId)), ::showDeal)
    }

    private fun showDeal(deal: DealDetailsResponse) {
        findViewById<View>(R.id.content_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.title).text = deal.title
        ApiClient.bindText(findViewById(R.id.description), deal.description)
        // The date is formatted with R.string.expires_on only when present; otherwise bindText
        // gets null.
        ApiClient.bindText(findViewById(R.id.expiration), deal.expirationDate?.let { getString(R.string.expires_on, it) })
        ApiClient.bindText(findViewById(R.id.fine_print), deal.finePrint)
        ApiClient.imageUrl(deal.imageName)?.let { GlideApp.with(this).load(it).into(findViewById<ImageView>(R.id.image)) }
        findViewById<Button>(R.id.locations_button).setOnClickListener {
            startActivity(PlacesListScreen.createIntent(dealId, headerText = deal.title, partnerRetailerName = deal.partnerRetailerName))
        }
        // The claim goes through registration first, with the claim screen as the next step. A
        // deal with no type is claimed as "Deal".
        findViewById<Button>(R.id.claim_button).setOnClickListener { startActivity(RegisterActivity.createIntentWithNext(ClaimActivity.newDealIntent(deal, deal.dealType ?: "Deal"))) }
        // A null favourite flag counts as not favourite. Each call yields nothing on success or
        // one error message, through errorMessages.
        updateConfig(favoriteConfig(deal.isFavorite == true,
            { login -> dealsService.addFavoriteDeal(FavoriteDealBody(dealId, login.getLoginId())).errorMessages() },
            { login -> dealsService.removeFavoriteDeal(FavoriteDealBody(dealId, login.getLoginId())).errorMessages() }))
    }

    companion object {
        private const val KEY_DEAL_ID = "dealId"

        fun createIntent(dealId: String): Intent =
            Intent(AllPointRewardsApplication.instance, DealDetailScreen::class.java).putExtra(KEY_DEAL_ID, dealId)
    }
}
