/*
 * Supplies an Api2ZiplineService built by the application-wide Retrofit instance, as a no-argument
 * function value.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.Api2ZiplineService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

private object Api2ZiplineServiceProvider: () -> Api2ZiplineService {
    /**
     * Nothing is cached here; each call asks Retrofit to create the interface again.
     */
    override fun invoke(): Api2ZiplineService {
        return AllPointRewardsApplication
            .instance
            .retrofit
            .create(Api2ZiplineService::class.java)
    }
}
