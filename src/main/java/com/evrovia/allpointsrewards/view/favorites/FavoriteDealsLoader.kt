/*
 * Builds and runs the favorite deals request for FavoriteDealsFragment and creates that fragment
 * with its login id. The request passes through the fragment's connectivity transformer. Error
 * payloads in the response then become a failed Single, which the fragment turns into an error
 * message or dialog.
 */
package com.evrovia.allpointsrewards.view.favorites

import android.location.Location
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.FavoriteDealsResponse
import com.evrovia.allpointsrewards.model.GetFavoriteDealsBody
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.connectivity.fragmentConnectivityTransformer
import io.reactivex.Single

object FavoriteDealsLoader {
    fun fetchFavoriteDeals(fragment: Fragment,
                           service: DealFavoritesService,
                           loginId: String,
                           location: Location?): Single<FavoriteDealsResponse> {
        return requestFavoriteDeals(fragment, service, loginId, location)
    }

    private fun requestFavoriteDeals(fragment: Fragment,
                                     service: DealFavoritesService,
                                     loginId: String,
                                     location: Location?): Single<FavoriteDealsResponse> {

        // Coordinates are sent as strings, and with no location both fields are null.
        val body = GetFavoriteDealsBody(
            location?.latitude?.toString(),
            location?.longitude?.toString()
        )

        // Error payloads in the response are turned into a failed Single.
        return service.getFavoriteDeals(body)
            .compose(fragment.fragmentConnectivityTransformer())
            .flatMap { it.orErrorSingle }
    }

    /**
     * Stores the login id under the key that loadFavoriteDeals reads with a non-null assertion, so
     * fragments created here always carry it.
     */
    fun newInstance(loginId: String): FavoriteDealsFragment {
        return FavoriteDealsFragment().apply {
            arguments = Bundle().apply {
                putString("LOGIN_ID", loginId)
            }
        }
    }
}
