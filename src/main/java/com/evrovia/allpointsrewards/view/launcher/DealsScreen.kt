/*
 * Shows a pull-to-refresh list of deals near the device's current location. Each load runs one
 * reactive chain: the location feeds DealsFetcher, the response's deal list is checked for null,
 * the refresh spinner is toggled around the request, and the result goes either to the adapter or
 * to an error dialog. The chain starts in onStart and again on every swipe. Only one chain is kept
 * in loadDisposable, and it is disposed only when a new load starts or the activity is destroyed.
 * The lateinit fields are all assigned in onCreate, which must run before onStart or any refresh.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.DealsByCategoryResponse
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.view.UniversalListAdapter
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdToolbarMixin
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.popMobileIdFragmentFor
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.inflateMobileIdMenu
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.handleMenuItem
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.unregisterPreferenceListener
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.registerPreferenceListener
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.doublekwik.R
import shared.common.core.data.tracking.ActivityTracker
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
import retrofit2.Retrofit

class DealsScreen :
    AppCompatActivity(),
    ToolbarHost,
    MobileIdHost,
    LocationAware,
    ConnectivityHost {

    /**
     * Holds the chain from the latest loadDeals call; it is null until the first onStart.
     */
    private var loadDisposable: Disposable? = null
    private lateinit var retrofit: Retrofit
    private lateinit var dealsService: DealsService
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var universalListAdapter: UniversalListAdapter
    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var mobileIdToolbarMixin: MobileIdToolbarMixin
    override lateinit var locationMixin: LocationMixin
    override lateinit var connectivityMixin: ConnectivityState

    /**
     * Disposes any earlier chain first, so a second onStart or a swipe during a load leaves one
     * request updating the list.
     */
    private fun loadDeals() {
        loadDisposable?.dispose()
        loadDisposable = LocationHelper.currentLocation(this)
            .flatMap { fetchDealsNearLocation(it) }
            .flatMap { toDealsSingle(it) }
            .compose(
                DialogHelper.progressTransformer(
                    { swipeRefreshLayout.isRefreshing = true },
                    { swipeRefreshLayout.isRefreshing = false }
                )
            )
            .subscribe(
                this::showDeals,
                this::handleDealsError
            )
    }

    /**
     * DealsFetcher's result is converted with toObservable so it can follow the location step in
     * the flatMap chain.
     */
    private fun fetchDealsNearLocation(location: Location): ObservableSource<DealsByCategoryResponse> =
        DealsFetcher.fetchDeals(this, dealsService, location)
            .toObservable()

    /**
     * A response with a null deals list becomes an error, so handleDealsError shows a dialog
     * instead of showDeals getting null. A non-null list, even an empty one, is emitted once as
     * the value.
     */
    private fun toDealsSingle(dealsByCategoryResponse: DealsByCategoryResponse): ObservableSource<List<DealDetailsResponse>> =
        dealsByCategoryResponse.deals
            ?.let { Observable.just(it) }
            ?: Observable.error(Exception(""))

    private fun showDeals(dealDetailsResponseList: List<DealDetailsResponse>) {
        // Keep the scroll position while the list is replaced
        (recyclerView.layoutManager as LinearLayoutManager).let {
            val layoutManagerState = it.onSaveInstanceState()
            // Null entries in the response are dropped before wrapping, so a list of three deals
            // with one null entry shows two rows.
            universalListAdapter.setItems(dealDetailsResponseList.filterNotNull().map { dealDetailsResponse -> DealItem(dealDetailsResponse) })
            it.onRestoreInstanceState(layoutManagerState)
        }
    }

    /**
     * A null throwable is replaced by UnknownError so the error handler always gets a value. The
     * Option.empty() fallback is discarded.
     */
    private fun handleDealsError(throwable: Throwable?) {
        val error = Option.of(throwable ?: UnknownError())
        val handler = ErrorDialogs.errorHandler(this)
        // The handler runs only when ErrorMapper.orNull returns a non-null error.
        ErrorMapper.orNull(error)?.let(handler) ?: Option.empty()
    }

    private fun refreshDeals() {
        loadDeals()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The activity closes only when neither popMobileIdFragmentFor nor the fragment back
        // stack consumed the back press.
        if (!popMobileIdFragmentFor(this) && !supportFragmentManager.popBackStackImmediate()) super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the findViewById calls below, or they find no views.
        super.setContentView(R.layout.deals_screen_activity)

        // These overridden lateinit properties throw if read before they are assigned, so they are
        // set here, before any later lifecycle callback reaches them through the host interfaces.
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin { setTitle(getString(R.string.deals)) }

        mobileIdToolbarMixin = MobileIdToolbarMixin(this)

        locationMixin = LocationMixin(this)

        connectivityMixin = ConnectivityState(this)

        retrofit = AllPointRewardsApplication.instance.retrofit
        dealsService = retrofit.create(DealsService::class.java)

        // The non-null assertion fails at once if the layout has no view with this id.
        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
        swipeRefreshLayout.setOnRefreshListener(this::refreshDeals)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primary))

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)!!
        // With no item animator, replacing the items shows no change animation.
        recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        universalListAdapter = UniversalListAdapter()
        recyclerView.adapter = universalListAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        inflateMobileIdMenu(menu)
        // Returning true makes Android show the menu.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The item goes to the default handling only when handleMenuItem does not consume it.
        return handleMenuItem(item) || super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Paired with registerPreferenceListener in onResume, so the listener is active only while
        // the screen is in the foreground.
        unregisterPreferenceListener()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded so LocationHelper can go on with a location request
        // that asked for permission.
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        registerPreferenceListener()
        // The screen is tracked on every resume, not only when it is first created.
        ActivityTracker.track(this)
    }

    override fun onStart() {
        super.onStart()
        // Deals reload each time the screen becomes visible again; the previous chain is disposed
        // inside loadDeals.
        loadDeals()
    }

    override fun onDestroy() {
        // A load still running when the screen closes must not update it or show its errors.
        loadDisposable?.dispose()
        super.onDestroy()
    }
}
