/*
 * Produces a ZiplineService from the application's shared Retrofit, exposed as a no-argument
 * function.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

private object ZiplineServiceFactory: () -> ZiplineService {
    /**
     * Each call runs Retrofit.create anew, so callers get a fresh proxy.
     */
    override fun invoke(): ZiplineService {
        return AllPointRewardsApplication
            .instance
            .retrofit
            .create(ZiplineService::class.java)
    }
}
