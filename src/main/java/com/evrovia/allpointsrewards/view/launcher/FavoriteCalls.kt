package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.ServerResponse
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * A favourite / unfavourite call as [FavoriteMenuController] runs it: nothing on success, the
 * message of the error payload or of the failure otherwise.
 */
fun Single<ServerResponse>.errorMessages(): Observable<String> =
    subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .flatMapObservable { response ->
            if (response.errorCode == null && response.errorMessage == null) Observable.empty()
            else Observable.just(response.errorMessage ?: response.errorCode.orEmpty())
        }
        .onErrorReturn { it.message ?: it.toString() }
