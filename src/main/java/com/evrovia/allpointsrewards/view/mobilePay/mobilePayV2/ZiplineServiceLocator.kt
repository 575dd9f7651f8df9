/*
 * Supplies a ZiplineService created by the application's shared Retrofit whenever this function
 * value is called.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

private object ZiplineServiceLocator: () -> ZiplineService {
    /**
     * Reads AllPointRewardsApplication.instance at call time, not when the object is created.
     */
    override fun invoke(): ZiplineService {
        return AllPointRewardsApplication
            .instance
            .retrofit
            .create(ZiplineService::class.java)
    }
}
