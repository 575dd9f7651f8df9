/*
 * Turns each reload request into a stream of screen states and keeps the latest one. A request
 * switches to a fresh load, which emits Loading and then either the Loaded rows or Error. The
 * hosts must be set first, because load reads them at each request. The state lives in a
 * BehaviorSubject, so a screen that subscribes again gets the last state at once.
 */
package com.evrovia.allpointsrewards.view.dashboard

import com.evrovia.allpointsrewards.model.dashboard.Dashboard
import com.evrovia.allpointsrewards.model.dashboard.DashboardBody
import com.evrovia.allpointsrewards.model.dashboard.DashboardResponse
import com.evrovia.allpointsrewards.model.dashboard.DashboardService
import com.evrovia.allpointsrewards.model.dashboard.RewardStatusTotalEntity
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.ListItem
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.dashboard.state.Result
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.mobile.core.util.optional.orNull

/**
 * Loads Home for the current location and keeps its state, so that a recreated screen shows what
 * was loaded. Each [reloadRequests] emission loads again: Loading, then Loaded rows or Error.
 */
class DashboardConfiguration {

    val reloadRequests: Subject<Unit> = PublishSubject.create()

    private val results = BehaviorSubject.create<Result<List<ListItem>>>()
    val locationResultStream: Observable<Result<List<ListItem>>> = results

    private var locationHost: LocationAware? = null
    private var connectivityHost: ConnectivityHost? = null

    private val service = AllPointRewardsApplication.instance.retrofit.create(DashboardService::class.java)

    /**
     * This is subscribed at construction and kept until clear. switchMap drops a load still under
     * way when a new request comes, so only the newest load's states reach results. After clear,
     * requests load nothing.
     */
    private val loading = reloadRequests.switchMap { load() }.subscribe(results::onNext)

    fun setDependency(host: LocationAware?) {
        locationHost = host
    }

    fun setConnectivityDependency(host: ConnectivityHost?) {
        connectivityHost = host
    }

    fun clear() = loading.dispose()

    /**
     * Errors are logged and turned into Error inside this stream. Because of that, the switchMap
     * chain itself never fails, and later requests still load.
     */
    private fun load(): Observable<Result<List<ListItem>>> {
        // With either host missing, the load is empty: no Loading is emitted and the last state
        // stays.
        val locationHost = locationHost ?: return Observable.empty()
        val connectivityHost = connectivityHost ?: return Observable.empty()
        // take(1) uses only the first location answer. When that answer holds no location,
        // latitude and longitude go to the server as null.
        return LocationHelper.currentLocationOption(locationHost).take(1)
            .flatMapSingle { option ->
                val location = option.orNull()
                service.getDashboard(DashboardBody(location?.latitude?.toString(), location?.longitude?.toString()))
                    .compose(connectivityHost.connectivityTransformer())
                    .flatMap { it.orErrorSingle }
            }
            .map<Result<List<ListItem>>> { Result.Loaded(it.toListItems()) }
            .doOnError(ApiClient::logError)
            .onErrorReturnItem(Result.Error)
            .startWith(Result.Loading)
    }

    /** The user's reward totals first, then the items in the server's order; unreadable items are left out. */
    private fun DashboardResponse.toListItems(): List<ListItem> =
        rewardStatuses.orEmpty().map {
            // Example: two reward statuses and three items, of which the reader rejects one, give
            // four rows, with the two totals first.
            RewardStatusTotalItem(Dashboard.RewardStatus(it.id, it.rewardId), RewardStatusTotalEntity(it.title, it.total))
        } + items.orEmpty().mapNotNull(Dashboard.jsonReader).map { it.toListItem() }
}
