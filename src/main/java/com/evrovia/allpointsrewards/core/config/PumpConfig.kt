package com.evrovia.allpointsrewards.core.config

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R

/** Mobile-pay settings: which pump statuses the processor can take a payment on. */
class PumpConfig(val payablePumpStatuses: Set<String>) {
    companion object {
        fun fromResources() = PumpConfig(
            AllPointRewardsApplication.instance.resources.getStringArray(R.array.mobilepay_payable_pump_statuses).toSet()
        )
    }
}
