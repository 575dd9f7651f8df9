package com.evrovia.allpointsrewards.view.mobilePay

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST

/** Sends a deal's favourite state to the server in the background. */
@Suppress("DEPRECATION")
class PostFavoriteForOfferIntentService : IntentService("PostFavoriteForOffer") {

    interface OfferFavoriteService {
        @POST("v2/offers/favorite")
        fun postFavorite(@Body body: OfferFavorite): Completable
    }

    data class OfferFavorite(val offerId: String, val isFavorite: Boolean)

    @Deprecated("IntentService")
    override fun onHandleIntent(intent: Intent?) {
        val offerId = intent?.getStringExtra(EXTRA_OFFER_ID) ?: return
        val isFavorite = intent.getBooleanExtra(EXTRA_IS_FAVORITE, false)
        AllPointRewardsApplication.instance.retrofit.create(OfferFavoriteService::class.java)
            .postFavorite(OfferFavorite(offerId, isFavorite))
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
