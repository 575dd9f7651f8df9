package com.evrovia.allpointsrewards.view.launcher

import androidx.appcompat.app.AppCompatActivity
import io.reactivex.Single
import shared.mobile.core.util.optional.Option

/** What a screen hands to the parts that act for the logged-in user: the screen itself. */
class RegistrationObservableMixin(val activity: AppCompatActivity)

object RegistrationHelper {

    fun getActivity(mixin: RegistrationObservableMixin): AppCompatActivity = mixin.activity

    /** The logged-in user's login id, or an empty Option when nobody is logged in. */
    fun loginIdSingle(mixin: RegistrationObservableMixin): Single<Option<LoginIdHolder>> =
        Single.fromCallable { LoginIdHolder.getData()?.let { Option.of(it) } ?: Option.empty() }
}
