/*
 * Retrofit endpoint that lists the user's favourite deals, answered with a FavoriteDealsResponse.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface DealFavoritesService {
    @POST("DealsService.svc/GetFavoriteDeals")
    fun getFavoriteDeals(@Body body: GetFavoriteDealsBody): Single<FavoriteDealsResponse>
}
