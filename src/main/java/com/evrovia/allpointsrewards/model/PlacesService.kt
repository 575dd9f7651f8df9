/*
 * Retrofit endpoints of the places service. The featured and search lists share PlacesRequest and
 * answer with PlacesResponse. Autocomplete answers with predictions whose reference is what
 * PlacesRequest.searchReference takes. The id lookups return the places for a reward or a deal, or
 * one place's details. The favourite calls answer with the bare ServerResponse.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface PlacesService {
    @POST("PlacesService.svc/GetFeaturedPlaces")
    fun getFeaturedPlaces(@Body body: PlacesRequest): Single<PlacesResponse>

    @POST("PlacesService.svc/SearchPlaces")
    fun searchPlaces(@Body body: PlacesRequest): Single<PlacesResponse>

    @POST("PlacesService.svc/AutocompletePlaces")
    fun autocompletePlaces(@Body body: PlaceSearchBody): Single<PlacePredictionsResponse>

    @POST("PlacesService.svc/GetPlacesByRewardId")
    fun getPlacesByRewardId(@Body body: GetPlacesByRewardIdBody): Single<PlacesResponse>

    @POST("PlacesService.svc/GetPlacesByDealId")
    fun getPlacesByDealId(@Body body: GetPlacesByDealIdBody): Single<PlacesResponse>

    @POST("PlacesService.svc/GetPlaceDetails")
    fun getPlaceDetails(@Body body: GetPlaceDetailsBody): Single<PlaceDetailsResponse>

    @POST("PlacesService.svc/AddFavoritePlace")
    fun addFavoritePlace(@Body body: FavoritePlaceBody): Single<ServerResponse>

    @POST("PlacesService.svc/RemoveFavoritePlace")
    fun removeFavoritePlace(@Body body: FavoritePlaceBody): Single<ServerResponse>
}
