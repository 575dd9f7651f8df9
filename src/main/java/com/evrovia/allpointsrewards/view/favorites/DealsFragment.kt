/*
 * Shows a refreshable list of deals near the user for one fixed category. Each load is one Rx
 * chain: it gets the current location, requests the category's deals, then unwraps the deals list.
 * The swipe spinner stays on while the chain runs, and the chain ends in either the list or an
 * error. onViewCreated binds the views and the service, onStart starts a load and onStop disposes
 * it. A swipe disposes the running load before starting a new one. Connectivity failures replace
 * the list with a message, and other failures go to the shared error dialogs.
 */
package com.evrovia.allpointsrewards.view.favorites

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.DealsByCategoryResponse
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.view.UniversalListAdapter
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.DealItem
import com.evrovia.allpointsrewards.view.launcher.DealsFetcher
import com.evrovia.doublekwik.R
import shared.common.core.data.errors.UnknownError
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.mobile.core.ui.ErrorDialogs
import shared.mobile.core.util.optional.ErrorMapper
import shared.mobile.core.util.optional.Option
import io.reactivex.disposables.Disposable
import io.reactivex.Observable

class DealsFragment : Fragment() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var listAdapter: UniversalListAdapter
    private lateinit var errorTextView: TextView

    private lateinit var dealsService: DealsService
    /**
     * Holds the load started in onStart or by the latest swipe. It is lateinit, so onStop or a
     * refresh before the first onStart would throw.
     */
    private lateinit var onStartDisposable: Disposable

    /**
     * Disposing first cancels any load still running, so two replies cannot both reach showDeals.
     */
    private fun refreshDeals() {
        onStartDisposable.dispose()
        onStartDisposable = createDealsSubscription()
    }

    private fun createDealsSubscription(): Disposable {
        // requireActivity throws if the fragment is detached, so that failure happens here at
        // subscription time rather than inside a later callback.
        val activity = requireActivity()

        // The activity must implement LocationAware, or the cast throws.
        return LocationHelper.currentLocation(activity as LocationAware)
                .flatMap { location -> fetchDealsForLocation(location) }
                .flatMap { response -> toDealsSingle(response) }
                .compose(DialogHelper.progressTransformer(onStart = { swipeRefreshLayout.isRefreshing = true },
                        onEnd = { swipeRefreshLayout.isRefreshing = false }))
                .subscribe({ dealDetailsResponseList -> showDeals(dealDetailsResponseList) },
                        { e -> handleDealsError(activity, e) })
    }

    override fun onStart() {
        super.onStart()
        onStartDisposable = createDealsSubscription()
    }

    override fun onStop() {
        super.onStop()
        onStartDisposable.dispose()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!
        listAdapter = UniversalListAdapter()
        recyclerView.adapter = listAdapter
        errorTextView = view.findViewById<TextView>(R.id.error_text_view)!!

        // A Retrofit implementation of DealsService is built each time the view is created, from
        // the application-wide Retrofit instance.
        dealsService = AllPointRewardsApplication.instance
                .retrofit
                .create(DealsService::class.java)

        swipeRefreshLayout.setOnRefreshListener { refreshDeals() }
        context?.let {
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.primary))
        }
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    /**
     * Returned as an Observable so it fits the Observable chain in createDealsSubscription.
     */
    private fun fetchDealsForLocation(location: Location) =
            fetchDealsByCategory(dealsService, location, DealsFetcher.CATEGORY_ID).toObservable()

    /**
     * Only a non-null deals list takes the Observable.just path; a missing deals field goes down a
     * separate path instead of becoming an empty list.
     */
    private fun toDealsSingle(dealsByCategory: DealsByCategoryResponse): Observable<List<DealDetailsResponse>> =
            dealsByCategory.deals?.let { dealsList ->
                Observable.just(dealsList)
            } ?: Observable.error(Exception(""))

    /**
     * The layout manager must be a LinearLayoutManager set outside this class, or the cast fails.
     * Its saved state is restored after setItems so the scroll position survives a reload.
     */
    private fun showDeals(list: List<DealDetailsResponse>) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val parcelable = layoutManager.onSaveInstanceState()

        // Null entries in the response list are dropped, so three deals with one null become two
        // rows.
        listAdapter.setItems(list.filterNotNull().map { deal ->
            DealItem(deal)
        })

        layoutManager.onRestoreInstanceState(parcelable)
        errorTextView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    private fun handleDealsError(activity: FragmentActivity,
                                 e: Throwable?) {
        // Connectivity errors are shown in place of the list; any other error goes to the shared error handler.
        (ErrorMapper.toNullable(Option.of(e ?: UnknownError()))
                ?.let { nonNullException ->
                    when (nonNullException) {
                        is ConnectivityException -> {
                            errorTextView.text = nonNullException.message
                            errorTextView.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                            // Returning empty here keeps a connectivity error from also reaching
                            // the dialog handler below.
                            Option.empty<Throwable>()
                        }
                        else -> Option.of(nonNullException)
                    }
                } ?: Option.empty())
                .let { result ->
                    val handler = ErrorDialogs.errorHandler(activity)
                    // The handler runs only for a non-empty result. A null e was already turned
                    // into UnknownError, so it still reaches the dialog.
                    ErrorMapper.toNullable(result)?.let(handler) ?: Option.empty()
                }
    }
}
