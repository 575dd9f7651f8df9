package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.location.Location
import android.net.Uri
import com.evrovia.allpointsrewards.model.PlacesRequest
import com.evrovia.allpointsrewards.model.PlacesResponse
import com.evrovia.allpointsrewards.model.PlacesService
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import shared.common.core.data.config.ServiceConfig
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.mobile.core.util.optional.orNull

/**
 * Downloads the places that the host's intent asks for (see [PlacesScreen]): around a searched
 * place ("placeId" holds its reference), the list an "apiTag" names, else the featured places
 * near the device. A failure the server reports (or no connection) comes back beside an empty
 * response, for the screen to show in place of the list; any other failure is an error.
 */
object PlacesLoader {

    fun loadPlaces(host: LocationAware): Observable<Pair<PlacesResponse, ConnectivityException?>> {
        val intent = (host as Activity).intent
        return LocationHelper.optionalLocation(host).toSingle()
            .flatMap { location ->
                request(intent.getStringExtra(PlacesScreen.KEY_PLACE_ID), intent.getStringExtra(PlacesScreen.KEY_API_TAG), location.orNull())
                    .compose((host as ConnectivityHost).connectivityTransformer())
            }
            .flatMap { it.orErrorSingle }
            .map { response ->
                if (!intent.getBooleanExtra(PlacesScreen.KEY_SHOW_ONLY_FAVORITES, false)) response
                else PlacesResponse(response.places?.filter { it.isFavorite == true }, response.cityCenter)
            }
            .map { Pair<PlacesResponse, ConnectivityException?>(it, null) }
            .onErrorResumeNext { error: Throwable ->
                if (error is ConnectivityException) Single.just(Pair(PlacesResponse(), error)) else Single.error(error)
            }
            .toObservable()
    }

    private fun request(searchReference: String?, apiTag: String?, location: Location?): Single<PlacesResponse> {
        val body = PlacesRequest(location?.latitude?.toString(), location?.longitude?.toString(), apiTag, searchReference)
        val service = AllPointRewardsApplication.instance.retrofit.create(PlacesService::class.java)
        return when {
            searchReference != null -> service.searchPlaces(body)
            // The tagged lists are answered at the places endpoint itself.
            apiTag != null -> ApiClient.httpPostUriSingle(
                Uri.parse(ServiceConfig.baseUrl()),
                ApiClient.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType())
            ).map { ApiClient.gsonInstance.fromJson(it, PlacesResponse::class.java) }
            else -> service.getFeaturedPlaces(body)
        }
    }
}
