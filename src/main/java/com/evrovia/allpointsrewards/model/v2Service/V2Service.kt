/*
 * Retrofit endpoints of the v2 API: two overloads for v2/places and one for v2/deals. Each sends
 * its arguments as query parameters and answers with a list.
 */
package com.evrovia.allpointsrewards.model.v2Service

import app.core.common.functional.collections.NonEmptyList
import com.evrovia.allpointsrewards.model.LatLng
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

/** Places and their deals. */
interface V2Service {

    /**
     * Places around latLng within distance, capped at limit.
     */
    @GET("v2/places")
    fun getPlaces(
        @Query("retailer") retailer: Int,
        @Query("latLng") latLng: LatLng,
        @Query("distance") distance: Double,
        @Query("limit") limit: Int
    ): Single<List<Place>>

    /**
     * Places around center within radius that have the given status.
     */
    @GET("v2/places")
    fun getPlaces(
        @Query("retailer") retailerId: Int,
        @Query("latLng") center: LatLng,
        @Query("distance") radius: Double,
        @Query("status") status: PlaceStatus
    ): Single<List<Place>>

    /**
     * The deals of one place, filtered by categories. The type makes at least one category
     * required.
     */
    @GET("v2/deals")
    fun getDeals(
        @Query("retailer") retailer: Int,
        @Query("placeId") placeId: String,
        @Query("categories") dealCategories: NonEmptyList<@JvmSuppressWildcards DealCategory>
    ): Single<List<Deal>>
}
