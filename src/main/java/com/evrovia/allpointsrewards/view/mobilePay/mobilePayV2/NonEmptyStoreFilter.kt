/*
 * A Store predicate that passes only stores for which the activity reports at least one available
 * pump under the given PumpConfig.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.core.config.PumpConfig
import com.evrovia.allpointsrewards.model.Store

private class NonEmptyStoreFilter(
    private val activity: MobilePayActivity,
    private val config: PumpConfig
): (Store) -> Boolean {
    override fun invoke(it: Store): Boolean {
        // Builds the full pump list only to test whether it is empty.
        return activity
            .availablePumps(it, config)
            .isNotEmpty()
    }
}
