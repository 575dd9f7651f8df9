/*
 * Sends a deal's add-favourite or remove-favourite request from a started background service.
 * start packs the deal id and the wanted state into the intent; onHandleIntent reads them back,
 * picks the add or remove call and blocks on it on the service's worker thread. Any failure is
 * passed to ApiClient.logError and is not rethrown.
 */
package com.evrovia.allpointsrewards.view.mobilePay

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.FavoriteDealBody
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder

/** Sends a deal's favourite state to the server in the background. */
@Suppress("DEPRECATION")
class PostFavoriteForOfferIntentService : IntentService("PostFavoriteForOffer") {

    @Deprecated("IntentService")
    override fun onHandleIntent(intent: Intent?) {
        // Without an offer id there is nothing to send, so the intent is dropped.
        val offerId = intent?.getStringExtra(EXTRA_OFFER_ID) ?: return
        // The login id is null when LoginIdHolder has no data; the body is built either way.
        val body = FavoriteDealBody(offerId, LoginIdHolder.getData()?.getLoginId())
        // A missing favourite flag reads as false, so such an intent sends the remove call.
        val deals = AllPointRewardsApplication.instance.retrofit.create(DealsService::class.java)
        (if (intent.getBooleanExtra(EXTRA_IS_FAVORITE, false)) deals.addFavoriteDeal(body) else deals.removeFavoriteDeal(body))
            .flatMap { it.orErrorSingle }
            .ignoreElement()
            .blockingGet()
            ?.let(ApiClient::logError)
    }

    companion object {
        private const val EXTRA_OFFER_ID = "offerId"
        private const val EXTRA_IS_FAVORITE = "isFavorite"

        fun start(context: Context, offerId: String, isFavorite: Boolean) {
            context.startService(
                Intent(context, PostFavoriteForOfferIntentService::class.java)
                    .putExtra(EXTRA_OFFER_ID, offerId)
                    .putExtra(EXTRA_IS_FAVORITE, isFavorite)
            )
        }
    }
}
