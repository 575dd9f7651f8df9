package com.evrovia.allpointsrewards.model

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import io.reactivex.Completable

/** Keeps the processor session of the last PIN login. */
fun saveZiplineInstance(sessionID: String, token: String): Completable = Completable.fromAction {
    AllPointRewardsApplication.instance.preferences.edit()
        .putString("zipline_session_id", sessionID)
        .putString("zipline_token", token)
        .commit()
}
