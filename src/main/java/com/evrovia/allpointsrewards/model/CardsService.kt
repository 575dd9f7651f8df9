package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

/** The user's reward cards. A card is named by its guid, a programme by its card type. */
interface CardsService {

    /** The user's cards of [type]; a programme the user has not linked comes back as its card with no number. */
    @GET("CardsService.svc/Cards")
    fun getCards(@Header("CardType") type: String): Single<List<CardData?>>

    /** Links a card by its number; an empty number asks for a digital card. */
    @POST("CardsService.svc/Cards")
    fun postCards(@Body body: CardsPostBody): Single<CardData>

    /** Replaces the number of the linked card [guid]. */
    @PUT("CardsService.svc/Cards")
    fun putCard(@Header("CardGuid") guid: String?, @Body body: CardReplaceBody): Single<CardData>

    /** Unlinks the card [guid]; the answer is the server's message. */
    @POST("CardsService.svc/UnlinkCard")
    fun deleteCard(@Header("CardGuid") guid: String?): Single<String>
}
