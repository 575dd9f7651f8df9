package com.evrovia.allpointsrewards.core.config

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R

/** Mobile-pay settings: which pump statuses the processor can take a payment on. */
class AppConfig2(val payablePumpStatuses: Set<String>) {
    companion object {
        fun fromResources() = AppConfig2(
            AllPointRewardsApplication.instance.resources.getStringArray(R.array.mobilepay_payable_pump_statuses).toSet()
        )
    }
}
