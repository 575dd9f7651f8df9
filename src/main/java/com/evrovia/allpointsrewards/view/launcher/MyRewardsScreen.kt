/*
 * Shows the rewards for one place, named by the placeId extra that createIntent puts on the launch
 * intent. A load starts in onStart and is disposed in onStop, so no request keeps running while
 * the screen is hidden. A swipe disposes the current load and starts a new one. The load uses the
 * location from the intent if there is one, and otherwise asks LocationHelper for the current
 * location. The location is optional, and the request is sent even when none is found. An error
 * shows a dialog that closes the screen when it is submitted.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evrovia.allpointsrewards.model.GetRewardListByPlaceIdBody
import com.evrovia.allpointsrewards.model.RewardListResponse
import com.evrovia.allpointsrewards.model.RewardsService
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.UniversalListAdapter
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.doublekwik.R
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationMixin
import shared.mobile.core.util.optional.ErrorMapper
import shared.mobile.core.util.optional.Option
import shared.common.core.data.errors.UnknownError
import shared.mobile.core.ui.ErrorDialogs
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable

class MyRewardsScreen : AppCompatActivity(), ToolbarHost, LocationAware, ConnectivityHost {

    private lateinit var rewardsService: RewardsService
    private lateinit var universalListAdapter: UniversalListAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var locationMixin: LocationMixin
    override lateinit var connectivityMixin: ConnectivityState
    /**
     * Assigned in onStart; refreshRewards and onStop dispose it, so they rely on onStart having
     * run first.
     */
    private lateinit var onStartDisposable: Disposable


    companion object IntentFactory {
        /**
         * The intent is built from the application context; the location extra may be null, which
         * makes loadRewards look up the current location instead.
         */
        fun createIntent(placeId: String, headerValue: String?, location: Location?): Intent =
            Intent(AllPointRewardsApplication.instance, MyRewardsScreen::class.java)
                .putExtra("placeId", placeId)
                .putExtra("headerValue", headerValue)
                .putExtra("location", location)
    }

    /**
     * The extra is read again on each access rather than cached.
     */
    private val location: Location? get() = intent.getParcelableExtra<Location>("location")

    /**
     * If the intent carries a location, it is wrapped in Option.of and used at once; otherwise
     * currentLocationOption supplies an Option, which may hold no location.
     */
    private fun loadRewards(): Disposable =
        (location?.let { Observable.just(Option.of(it)) }
            ?: LocationHelper.currentLocationOption(this))
            .flatMap { fetchRewards(it) }
            .compose(
                DialogHelper.progressTransformer(
                    { swipeRefreshLayout.isRefreshing = true },
                    { swipeRefreshLayout.isRefreshing = false }
                )
            )
            .subscribe(
                { showRewards(it) },
                { handleRewardsError(it) }
            )

    private fun fetchRewards(optionLocation: Option<Location>): ObservableSource<RewardListResponse> {
        // An empty Option gives a null location here, and then both coordinates in the body are
        // null.
        val location: Location? = ErrorMapper.orNull(optionLocation)
        // A missing placeId extra falls back through orEmpty, so the body never gets a null
        // placeId.
        val placeId = intent.stringExtra("placeId").orEmpty()
        val body = GetRewardListByPlaceIdBody(
            placeId,
            location?.latitude?.toString(),
            location?.longitude?.toString()
        )
        return rewardsService.getRewardListByPlaceId(body)
            .compose(connectivityTransformer())
            .flatMap { rewardListResponse -> rewardListResponse.orErrorSingle }
            .toObservable()
    }

    private fun refreshRewards() {
        // The running load is disposed before the new one starts, so two loads never update the
        // list at once.
        onStartDisposable.dispose()
        onStartDisposable = loadRewards()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.myrewards_rewardslist_screen)

        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin { setTitle(getString(R.string.rewards)) }

        locationMixin = LocationMixin(this)

        connectivityMixin = ConnectivityState(this)

        rewardsService = AllPointRewardsApplication.instance.retrofit
            .create(RewardsService::class.java)
        // Inside apply, this is the RecyclerView, so the activity is named explicitly as the
        // decoration's context.
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            addItemDecoration(DividerItemDecoration(this@MyRewardsScreen, DividerItemDecoration.VERTICAL))
            universalListAdapter = UniversalListAdapter()
            adapter = universalListAdapter
        }

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setOnRefreshListener(this::refreshRewards)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primary))



        val analytics = AllPointRewardsApplication.instance.firebaseAnalytics
        Bundle().apply {
            // One view_item_list event is logged for each onCreate, with its category built from
            // the headerValue extra.
            putString("item_category", intent.getStringExtra("headerValue") + " Place's Rewards")
        }.let { analytics.logEvent("view_item_list", it) }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()
        onStartDisposable = loadRewards()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen cancels any request still in flight; onStart starts a fresh one when
        // the screen returns.
        onStartDisposable.dispose()
    }

    private fun showRewards(rewardListResponse: RewardListResponse) {
        // The AppRetailerId extra is passed to RewardItemMapper with the response, and the mapped
        // items replace the adapter's contents.
        intent.stringExtra("AppRetailerId")
            .let { RewardItemMapper.map(rewardListResponse, it) }
            .let(universalListAdapter::setItems)
    }

    private fun handleRewardsError(throwable: Throwable?) {
        val error = Option.of(throwable ?: UnknownError())
        // Unlike the deals screen, submitting this dialog finishes the activity.
        val handler = ErrorDialogs.errorHandler(this, onSubmit = ::finish)
        ErrorMapper.orNull(error)?.let(handler) ?: Option.empty()
    }
}
