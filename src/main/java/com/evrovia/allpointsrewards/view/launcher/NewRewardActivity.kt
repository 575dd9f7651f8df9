/*
 * Shows the user's reward programs, or sends them straight on to RewardListActivity when there is
 * nothing to choose between. Each onStart calls updateRewards, which asks for a location if one
 * can be had, posts it to the GetRewardSummary service, and hands the parsed response to
 * handleRewardSummary or any failure to handleRewardError. The single onStartDisposable holds the
 * running request: onStop disposes it, and a swipe refresh disposes it before starting a new one,
 * so only one request at a time writes to the list. Toolbar, navigation, Mobile ID, location and
 * connectivity behaviour come from mixins created in onCreate.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.model.RewardRequest
import com.evrovia.allpointsrewards.model.RewardSummary
import com.evrovia.allpointsrewards.model.RewardSummaryResponse
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.UniversalListAdapter
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdHost
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdToolbarMixin
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.handleMenuItem
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.inflateMobileIdMenu
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.popMobileIdFragmentFor
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.registerPreferenceListener
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.unregisterPreferenceListener
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.registrationScreen.RegisterActivity
import com.evrovia.doublekwik.R
import shared.common.core.data.config.ServiceConfig
import shared.common.core.data.errors.UnknownError
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationMixin
import shared.common.lib.android.location.askLocationMaybe
import shared.common.core.data.tracking.ActivityTracker
import shared.mobile.core.ui.errorDialogHandler
import shared.lib.core.util.result.Result
import shared.lib.core.util.result.unwrap
import shared.lib.core.util.result.use
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class NewRewardActivity :
        BaseActivity(),
        MobileIdHost,
        ToolbarHost,
        SearchToolbarHost,
        LocationAware,
        ConnectivityHost {

    /**
     * Each lateinit field here is assigned in onCreate; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var mobileIdToolbarMixin: MobileIdToolbarMixin
    override lateinit var locationMixin: LocationMixin
    override lateinit var connectivityMixin: ConnectivityState
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var universalListAdapter: UniversalListAdapter
    private lateinit var errorTextView: TextView
    /**
     * Set only in the branch for a list of zero or one entries: it holds the first entry, or null
     * when the list is empty.
     */
    private var selectedReward:RewardSummary?=null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results go to the base class first, then to LocationHelper, so location-related request
        // codes reach the location code.
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back is offered in turn to the Mobile ID fragment, to ActivityHelpers, then to
        // ApiClient's fragment handling, and each check short-circuits the rest once one consumes
        // it. Only when none does is the activity finished, with overridePendingTransition(0, 0)
        // removing the exit animation.
        if (!popMobileIdFragmentFor(this) && !ActivityHelpers.onBackPressed(this)) {
            if (!ApiClient.onBackPressed(supportFragmentManager)) {
                finish()
                overridePendingTransition(0, 0)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ActivityHelpers.onConfigurationChanged(this, newConfig)
    }


    /**
     * Holds the current rewards request. It is assigned in onStart and on swipe refresh and
     * disposed in onStop, so onStart must assign it before a refresh or onStop reads it.
     */
    private lateinit var onStartDisposable: Disposable
    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var navigationMixin: NavigationMixin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super@NewRewardActivity.setContentView(R.layout.new_reward_activity)
        // toolbarMixin and navigationMixin are assigned before onCreateToolbarMixin runs.
        toolbarMixin = ToolbarMixin(this)
        navigationMixin = NavigationMixin(this, R.id.nav_rewards)
        onCreateToolbarMixin { setTitle(getString(R.string.rewards)) }
        mobileIdToolbarMixin = MobileIdToolbarMixin(this)
        locationMixin = LocationMixin(this)
        connectivityMixin = ConnectivityState(this)


        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(
                        swipeRefreshLayout.getContext(),
                        R.color.primary
                )
        )
        swipeRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            // Disposing first cancels the request still in flight, so its late result cannot
            // overwrite the list loaded by the new one.
            onStartDisposable.dispose()
            onStartDisposable = updateRewards()
        })
        recyclerView = findViewById(R.id.recycler_view)
        // With no item animator, replacing the whole list through setItems does not animate each
        // change.
        recyclerView.itemAnimator=null
        universalListAdapter = UniversalListAdapter()

        recyclerView.adapter = universalListAdapter
        errorTextView = findViewById(R.id.error_text_view)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Only the Mobile ID menu is added; returning true lets the menu show.
        inflateMobileIdMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Mobile ID items are checked first, then ActivityHelpers, and only then the default
        // handling.
        if (handleMenuItem(item)) {
            return true
        }
        return if (ActivityHelpers.onOptionsItemSelected(this, item)) {
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // The preference listener is active only between onResume and onPause, so it does not fire
        // while the activity is in the background.
        unregisterPreferenceListener()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        ActivityHelpers.onPostCreate(this)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        registerPreferenceListener()
    }

    override fun onStart() {
        super.onStart()
        ActivityHelpers.onResume(this)
        // A new request on every start reloads the rewards each time the screen returns; it pairs
        // with the dispose in onStop.
        onStartDisposable = updateRewards()
        ActivityTracker.track(this)
    }

    override fun onStop() {
        super.onStop()
        ActivityHelpers.onStop(this)
        onStartDisposable.dispose()
    }

    private fun updateRewards(): Disposable {
        // The list is cleared before loading, so old programs are not shown while the spinner runs
        // or after an error.
        universalListAdapter.setItems(listOf<RewardListItem>() )
       // progressTransformer gets the two callbacks that turn the swipe spinner on and off around
       // the request.
       return fetchRewardSummary()
                .compose(DialogHelper.progressTransformer(
                        { swipeRefreshLayout.isRefreshing = true },
                        { swipeRefreshLayout.isRefreshing = false }
                ))
                .subscribe(
                        { handleRewardSummary(it) },
                        { handleRewardError(it) }
                )
    }


    private fun fetchRewardSummary(): Single<RewardSummaryResponse> {
        // With no location, toSingle substitutes Result.empty(), so the summary is still
        // requested. The response then passes through orErrorSingle once more before it reaches
        // subscribe.
        return askLocationMaybe()
                .toSingle(Result.empty())
                .flatMap { requestRewardSummary(it) }
                .flatMap { it.orErrorSingle }
     }

    private fun handleRewardSummary(rewardSummary: RewardSummaryResponse) {
        val prefs = AllPointRewardsApplication.instance.preferences
        // The flag is saved even when the activity then finishes; a null value is stored as false.
        prefs.edit()
                .putBoolean("isLoyaltyProgramPresent", rewardSummary.isLoyaltyProgramPresent ?: false).apply()
        // (size ?: 0) > 1 picks the branch. With 3 entries the list is shown; with 1 or 0 entries
        // the user is sent to RewardListActivity; only a null list falls through to the
        // isLoyaltyIDAdded check.
        if (rewardSummary.rewardSummary?.size ?: 0 > 1) {
            // Analytics failures are logged and swallowed, so they cannot stop the list from being
            // shown.
            try {
                AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "reward_programs")
                })
            } catch (e: Throwable) {
                ApiClient.logError(e)
            }
            // Null entries are dropped, and each remaining summary becomes one RewardListItem.
            universalListAdapter.setItems((rewardSummary.rewardSummary?.filterNotNull() ?: listOf()).map { RewardListItem(this, it) })
            errorTextView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        } else if (rewardSummary.rewardSummary != null) {
            errorTextView.visibility = View.GONE
            recyclerView.visibility = View.GONE
            // With an empty list getOrNull(0) gives null, so createIntent receives a null
            // retailerId.
            selectedReward = rewardSummary.rewardSummary?.getOrNull(0)
            val intent = RewardListActivity.createIntent(selectedReward?.retailerId)
            @Suppress("deprecation")
            startActivity(
                    intent,
                ActivityOptionsCompat.makeCustomAnimation(this, 0, 0).toBundle()
            )
            // Finishing after startActivity removes this screen from the back stack, so back from
            // RewardListActivity does not return here.
            finish()

        } else if (rewardSummary.isLoyaltyIDAdded== true) {
            // Reached only when rewardSummary is null and isLoyaltyIDAdded is true;
            // RewardListActivity then opens with no retailer.
            errorTextView.visibility = View.GONE
            recyclerView.visibility = View.GONE
            val intent =
                    RewardListActivity.createIntent()
                            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            @Suppress("deprecation")
            startActivity(
                    intent,
                ActivityOptionsCompat.makeCustomAnimation(this, 0, 0).toBundle()
            )
            finish()
        } else {
            // A null list with no loyalty ID closes the screen without showing anything.
            finish()
        }
    }

    private fun handleRewardError(throwable: Throwable?) {
        // The list is hidden and errorTextView shown before the dialog, so the screen is left in
        // its error state after the dialog closes.
        recyclerView.visibility = View.GONE
        errorTextView.visibility = View.VISIBLE
        // A null throwable becomes UnknownError, so errorDialogHandler always receives a failure.
        Result.failure<Unit>(throwable ?: UnknownError())
                .use(errorDialogHandler(this))
                 ?: Result.empty<Unit>()
    }


    companion object {

        /**
         * The returned intent is whatever RegisterActivity.createIntentWithNext gives back for the
         * NewRewardActivity intent.
         */
        fun createIntent(): Intent =
                RegisterActivity.createIntentWithNext(Intent(AllPointRewardsApplication.instance, NewRewardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))

        /**
         * Coordinates are sent as strings in a RewardRequest JSON body, each null when unwrap
         * yields no Location. The URL is the configured base URL with
         * RewardsService.svc/GetRewardSummary appended directly, so baseUrl() must already end
         * with a separator.
         */
        private fun requestRewardSummary(location: Result<Location?>): Single<RewardSummaryResponse> {
            val url =
                Uri.parse("${(ServiceConfig.baseUrl())}RewardsService.svc/GetRewardSummary")
            val body = ApiClient.toJson(
            RewardRequest(
                    latitude = location.unwrap()?.latitude?.toString(),
                    longitude = location.unwrap()?.longitude?.toString())
            ).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
             return ApiClient.httpPostUriSingle(url, body)
                    .map {
                          // The body is parsed with the shared Gson instance, then checked by
                          // orErrorSingle before reaching the caller.
                          it.toRewardSummary()
                    }.flatMap { it.orErrorSingle }
        }

        /**
         * Parses the raw response body with ApiClient.gsonInstance; malformed JSON throws inside
         * map and so fails the Single.
         */
        private fun String.toRewardSummary(): RewardSummaryResponse {
            return ApiClient.gsonInstance.fromJson(this, RewardSummaryResponse::class.java)
        }

    }
}
