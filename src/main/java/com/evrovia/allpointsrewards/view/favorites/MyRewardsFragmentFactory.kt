/*
 * Builds the rewards request and creates the fragment with its arguments. fetchRewards hands off
 * to requestRewards. requestRewards posts the coordinates and retailer id, applies the fragment's
 * connectivity transformer, then unwraps each result through orErrorSingle. newInstance stores the
 * two ids under the keys that MyRewardsFragment reads.
 */
package com.evrovia.allpointsrewards.view.favorites

import android.location.Location
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.model.GetRewardsBody
import com.evrovia.allpointsrewards.model.MyRewardResponse
import com.evrovia.allpointsrewards.model.RewardsService
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.connectivity.fragmentConnectivityTransformer
import io.reactivex.Single

fun fetchRewards(
        fragment: Fragment,
        service: RewardsService,
        loginId: String,
        location: Location?,
        programRetailerId: String
): Single<MyRewardResponse> {
    return requestRewards(
            fragment,
            service,
            loginId,
            location,
            programRetailerId
    )
}

private fun requestRewards(
        fragment: Fragment,
        service: RewardsService,
        loginId: String,
        location: Location?,
        programRetailerId : String
): Single<MyRewardResponse> {
    // Coordinates are sent as decimal strings, for example a latitude of 43.65 becomes "43.65".
    // Both are null when there is no location.
    return service.getRewards(
                    GetRewardsBody(
                            location?.latitude?.toString(),
                            location?.longitude?.toString(),
                            programRetailerId
                    )
            )
            .compose(fragment.fragmentConnectivityTransformer())
            .flatMap { result -> result.orErrorSingle }
}

fun newInstance(loginId: String, programRetailerId: String): MyRewardsFragment {
    val fragment = MyRewardsFragment()
    val args = Bundle()
    // These keys must match the ones loadRewards reads with !!, or the first load throws.
    args.putString("LOGIN_ID", loginId)
    args.putString("PROGRAM_RETAILER_ID", programRetailerId)
    fragment.arguments = args
    return fragment
}
