package com.evrovia.allpointsrewards.core.database

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/** The data cached for the logged-in user: emptied when another account logs in or signs up. */
object VolatileDatabase {

    /** Empties the app's database on an io thread; emits once when done. */
    fun clearAll(): Single<Unit> = Single.fromCallable { AllPointRewardsApplication.instance.database.clearAll() }
        .subscribeOn(Schedulers.io())
}
