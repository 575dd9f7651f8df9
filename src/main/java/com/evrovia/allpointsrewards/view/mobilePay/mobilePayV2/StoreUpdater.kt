/*
 * Maps a Store to a copy whose pumps are replaced by the activity's available pumps for the given
 * PumpConfig.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.core.config.PumpConfig
import com.evrovia.allpointsrewards.model.Store

private class StoreUpdater(
    private val activity: MobilePayActivity,
    private val config: PumpConfig
): (Store) -> Store {
    override fun invoke(it: Store): Store {
        // The input Store is left as is; only the returned copy carries the filtered pumps.
        return it.copy(pumps = activity.availablePumps(it, config))
    }
}
