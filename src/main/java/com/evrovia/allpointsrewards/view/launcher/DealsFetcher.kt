package com.evrovia.allpointsrewards.view.launcher

import android.location.Location
import com.evrovia.allpointsrewards.model.DealsByCategoryResponse
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.GetDealsByCategoryBody
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import io.reactivex.Single

/** The deals near a location, for an activity (fragments use `fetchDealsByCategory`). */
object DealsFetcher {

    /** The deal category that the deal lists show. */
    const val CATEGORY_ID = "4"

    fun fetchDeals(host: DealsScreen, service: DealsService, location: Location): Single<DealsByCategoryResponse> =
        service.getDealsByCategory(GetDealsByCategoryBody(CATEGORY_ID, location.latitude.toString(), location.longitude.toString()))
            .compose(host.connectivityTransformer())
            .flatMap { it.orErrorSingle }
}
