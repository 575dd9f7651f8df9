/*
 * Wraps one deals-by-category call for any fragment. The device's location and a category id go
 * into a request body, and the service's reply passes through the fragment's connectivity handling
 * and then orErrorSingle.
 */
package com.evrovia.allpointsrewards.view.favorites

import android.location.Location
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.model.DealsByCategoryResponse
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.GetDealsByCategoryBody
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.connectivity.fragmentConnectivityTransformer
import io.reactivex.Single

/**
 * Latitude and longitude are sent as Double.toString text, so 43.65 goes as "43.65". The Single
 * fails with whatever orErrorSingle yields for an error response.
 */
fun Fragment.fetchDealsByCategory(service: DealsService,
                                   location: Location,
                                   categoryId: String): Single<DealsByCategoryResponse> {
    // The connectivity transformer is applied before each response goes through orErrorSingle.
    return service.getDealsByCategory(GetDealsByCategoryBody(categoryId = categoryId,
                                                ClientLatitude = location.latitude.toString(),
                                                ClientLongitude = location.longitude.toString()))
                       .compose(fragmentConnectivityTransformer())
                       .flatMap { response ->
                    response.orErrorSingle
                       }
}
