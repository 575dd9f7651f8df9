/*
 * Retrofit endpoints for deals: lists by category or by place, one deal's details, and marking
 * favourites. Each one posts a JSON body. The favourite calls answer only with the base
 * ServerResponse, so callers can check for an error but get no deal back.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface DealsService {
    @POST("DealsService.svc/GetDealsByCategory")
    fun getDealsByCategory(@Body body: GetDealsByCategoryBody): Single<DealsByCategoryResponse>

    @POST("DealsService.svc/GetDealsByPlaceId")
    fun getDealsByPlaceId(@Body body: GetDealsByPlaceIdBody): Single<DealsByCategoryResponse>

    @POST("DealsService.svc/GetDealDetails")
    fun getDealDetails(@Body body: GetDealDetailsBody): Single<DealDetailsResponse>

    @POST("DealsService.svc/AddFavoriteDeal")
    fun addFavoriteDeal(@Body body: FavoriteDealBody): Single<ServerResponse>

    @POST("DealsService.svc/RemoveFavoriteDeal")
    fun removeFavoriteDeal(@Body body: FavoriteDealBody): Single<ServerResponse>
}
