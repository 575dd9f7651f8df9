/*
 * Holds the reward request pipeline in a fragment kept across configuration changes, so results
 * survive activity recreation. requestRewards pushes a per-request stream into a subject, and
 * switchOnNext follows only the newest one and forwards its results into a BehaviorSubject, which
 * rewardResults exposes. Failures travel as Left values, so the pipeline stays open for later
 * requests. onCreate must run before requestRewards or rewardResults is used, because the subjects
 * are created there.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.location.Location
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.model.CatalogRewardsResponse
import com.evrovia.allpointsrewards.model.CatalogRewardsService
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.connectivity.fragmentConnectivityTransformer
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import lib.common.core.functional.either.Either

class CatalogRewardRetainedFragment : Fragment() {

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        retainInstance = true
        rewardsService =
            AllPointRewardsApplication.instance
                .retrofit
                .create(CatalogRewardsService::class.java)

        catalogRewardRequestsSubject = PublishSubject.create<Observable<Either<Throwable,
                Pair<Location, CatalogRewardsResponse>>>>()
        // Replays the latest result to each new subscriber, such as a view recreated after
        // rotation.
        catalogRewardResultBehaviorSubject = BehaviorSubject.create()

        // Moving to a newer request unsubscribes from the previous one, so a slow earlier response
        // can never overwrite a later one.
        onCreateDisposable = Observable.switchOnNext(catalogRewardRequestsSubject)
            .subscribe(catalogRewardResultBehaviorSubject::onNext)
    }

    override fun onDestroy() {
        super.onDestroy()

        onCreateDisposable.dispose()
    }

    // Public

    fun requestRewards(rewardId: String, location: Location) {
        catalogRewardRequestsSubject.onNext(
            fetchRewards(rewardId, location)
                .map<Either<Throwable, Pair<Location, CatalogRewardsResponse>>> { rewards ->
                    Either.right(Pair(location, rewards))
                }
                .onErrorReturn {
                    Either.left(it)
                }
                .toObservable()
        )
    }

    val rewardResults: Observable<Either<Throwable,
            Pair<Location, CatalogRewardsResponse>>>
        get() = catalogRewardResultBehaviorSubject

    // Inner

    private fun fetchRewards(rewardId: String, location: Location) : Single<CatalogRewardsResponse> {
        // With no stored login, a null login id is sent.
        val userLogin = LoginIdHolder.getData()
        return rewardsService
            .getRewards(
                userLogin?.getLoginId(), rewardId,
                location.latitude.toString(), location.longitude.toString(),
                location.accuracy.toString())
            .flatMap { it.orErrorSingle }
            .compose(fragmentConnectivityTransformer())
    }

    private lateinit var rewardsService: CatalogRewardsService

    private lateinit var onCreateDisposable: Disposable

    private lateinit var catalogRewardRequestsSubject: PublishSubject<Observable<Either<Throwable,
            Pair<Location, CatalogRewardsResponse>>>>
    private lateinit var catalogRewardResultBehaviorSubject: BehaviorSubject<Either<Throwable, Pair<Location,
            CatalogRewardsResponse>>>
}
