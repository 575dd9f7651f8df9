/*
 * Shows the user's favorite deals in a pull-to-refresh list, loading them each time the fragment
 * starts and whenever the user pulls down. onViewCreated wires the views and builds the Retrofit
 * service. loadFavoriteDeals then asks the hosting activity for a location, fetches the deals
 * through FavoriteDealsLoader, and routes the result to showDeals or showError. The current load's
 * subscription lives in onStartDisposable, which refresh and onStop dispose. Connectivity failures
 * replace the list with a message, and other errors go to a dialog.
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
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.FavoriteDealsResponse
import com.evrovia.allpointsrewards.view.UniversalListAdapter
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.DealItem
import com.evrovia.doublekwik.R
import shared.mobile.core.ui.errorDialog
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.unwrap
import shared.mobile.core.util.optional.or
import shared.common.core.data.errors.UnknownError
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.requestLocation
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable

class FavoriteDealsFragment : Fragment() {
    private lateinit var dealsService: DealFavoritesService
    /**
     * Set first in onStart, so onRefreshRequested and onStop both rely on onStart having already
     * run.
     */
    private lateinit var onStartDisposable: Disposable
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var universalListAdapter: UniversalListAdapter


    private lateinit var recyclerView: RecyclerView

    private lateinit var errorTextView: TextView

    private fun onRefreshRequested() {
        // The running load is disposed before the new one starts, so an earlier response can no
        // longer update the list.
        onStartDisposable.dispose()
        onStartDisposable = loadFavoriteDeals()
    }

    private fun loadFavoriteDeals(): Disposable {
        // Captured up front so the error callback below has the activity for the dialog.
        val activity = requireActivity()
        // LOGIN_ID is stored by FavoriteDealsLoader.newInstance, and a fragment created without
        // that argument throws here.
        val loginId = arguments?.getString("LOGIN_ID")!!

        // The host activity must implement LocationAware, otherwise this cast throws. The location
        // result, which may be empty, is what fetchDeals receives.
        return (requireActivity() as LocationAware)
            .requestLocation()
            .flatMap { fetchDeals(loginId, it) }
            .compose(DialogHelper.progressTransformer({
                swipeRefreshLayout.isRefreshing = true
            }, {
                swipeRefreshLayout.isRefreshing = false
            }))
            .subscribe(
                { showDeals(it) },
                { showError(activity, it) }
            )
    }

    /**
     * Unwrapping gives a nullable Location, so a missing fix still sends the request, just without
     * coordinates.
     */
    private fun fetchDeals(loginId: String, location: Option<Location?>): Maybe<FavoriteDealsResponse> =
        FavoriteDealsLoader.fetchFavoriteDeals(
            this,
            dealsService,
            loginId,
            location.unwrap()
        ).toMaybe()


    private fun showDeals(response: FavoriteDealsResponse) {
        val layoutManager = recyclerView.layoutManager
        // Scroll state is saved before the items are replaced and restored after, so a refresh
        // keeps the user's position instead of jumping to the top.
        val scrollState = layoutManager?.onSaveInstanceState()

        // A null deals list is shown as an empty list rather than treated as an error.
        val dealItems = (response.deals?.toList() ?: emptyList())
            .map(::DealItem)

        universalListAdapter.setItems(dealItems)

        layoutManager?.onRestoreInstanceState(scrollState)

        // Clears any connectivity message that showError left visible.
        errorTextView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    // Connectivity errors are shown in place of the list; anything else goes to the error dialog.
    private fun showError(activity: FragmentActivity, error: Throwable?) {
        // A null error becomes UnknownError, so something is still reported. A
        // ConnectivityException ends as an empty Option and skips the dialog, while any other
        // exception reaches errorDialog.
        Option.of(error ?: UnknownError())
            .map { error ->
                when (error) {
                    is ConnectivityException -> {
                        errorTextView.text = error.message
                        errorTextView.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                        Option.empty<Throwable>()
                    }
                    else -> Option.of(error)
                }
            }
            .or(Option.empty())
            .map(errorDialog(activity))
            .or(Option.empty())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All three ids must exist in list_fragment, or the non-null assertions throw.
        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!

        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!

        universalListAdapter = UniversalListAdapter()

        recyclerView.adapter = universalListAdapter


        errorTextView = view.findViewById<TextView>(R.id.error_text_view)!!


        // The service is built from the application's shared Retrofit instance each time the view
        // is created.
        dealsService = AllPointRewardsApplication.instance
            .retrofit
            .create(DealFavoritesService::class.java)

        swipeRefreshLayout.run {
            // A pull gesture cancels the current load and starts a fresh one.
            setOnRefreshListener(::onRefreshRequested)
            this@FavoriteDealsFragment.context?.let {
                setColorSchemeColors(ContextCompat.getColor(it, R.color.primary))
            }
        }

        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    override fun onStart() {
        super.onStart()
        // Reloads on every start, so returning to the screen refreshes the favorites.
        onStartDisposable = loadFavoriteDeals()
    }

    override fun onStop() {
        super.onStop()
        // Cancels any in-flight load so its callbacks do not update views while the fragment is
        // stopped.
        onStartDisposable.dispose()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
