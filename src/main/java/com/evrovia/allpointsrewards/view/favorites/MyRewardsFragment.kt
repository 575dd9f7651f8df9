/*
 * Shows the rewards for one retailer in a pull-to-refresh list. onViewCreated wires the views, the
 * service and the adapter. Each onStart clears the list and starts a load, onStop disposes it, and
 * a swipe disposes the current load and starts a new one. A load gets an optional location from
 * the host activity and fetches rewards with it, showing the refresh spinner while it runs. It
 * then fills the list with MyRewardItemRow rows or sends the error to inline text or an error
 * dialog. The LOGIN_ID and PROGRAM_RETAILER_ID arguments must be set, as newInstance does.
 */
package com.evrovia.allpointsrewards.view.favorites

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
import com.evrovia.allpointsrewards.model.MyRewardResponse
import com.evrovia.allpointsrewards.model.RewardsService
import com.evrovia.allpointsrewards.view.UniversalListAdapter
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.core.data.errors.UnknownError
import shared.mobile.core.ui.ErrorDialogs
import shared.mobile.core.ui.errorHandler
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.orNull
import io.reactivex.disposables.Disposable

class MyRewardsFragment : Fragment() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorTextView: TextView
    private lateinit var rewardsService: RewardsService
    private lateinit var universalListAdapter: UniversalListAdapter
    /**
     * Only assigned in onStart, so onStart must run before onStop or a swipe refresh reads it.
     */
    private lateinit var onStartDisposable: Disposable

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.myreward_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        recyclerView = view.findViewById(R.id.recycler_view)
        errorTextView = view.findViewById(R.id.error_text_view)
        // A new RewardsService proxy is built from the application's Retrofit instance each time
        // the view is created.
        rewardsService = AllPointRewardsApplication.instance
            .retrofit
            .create(RewardsService::class.java)

        swipeRefreshLayout.setOnRefreshListener { restartLoad() }

        context?.let {
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.primary))
        }
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
                )
        )
        universalListAdapter = UniversalListAdapter()
        recyclerView.adapter = universalListAdapter

    }

    override fun onStart() {
        super.onStart()
        errorTextView.visibility = View.GONE
        // Hiding the error and clearing the rows on every start keeps rows and messages from
        // before a stop off screen while the new load runs.
        universalListAdapter.setItems(emptyList())
        onStartDisposable = loadRewards()
    }

    override fun onStop() {
        super.onStop()
        onStartDisposable.dispose()
    }

    private fun restartLoad() {
        onStartDisposable.dispose()
        onStartDisposable = loadRewards()
    }

    private fun loadRewards(): Disposable {

        // requireActivity throws if the fragment is detached, and the cast below throws if the
        // host activity does not implement LocationAware.
        val activity = requireActivity()

        // The !! throws if the arguments bundle or either key is missing, which makes the whole
        // load fail before any request.
        val loginId = arguments?.getString("LOGIN_ID")!!
        val programRetailerId = arguments?.getString("PROGRAM_RETAILER_ID")!!

        // If no location is emitted, an empty Option is used as the default value, so the fetch
        // still runs with a null location.
        return LocationHelper.optionalLocation(activity as LocationAware)
            .toSingle(Option.empty())
            .flatMap { location ->
                fetchRewards(
                        this,
                        rewardsService,
                        loginId,
                        location.orNull(),
                        programRetailerId
                )
            }
            .compose(DialogHelper.progressTransformer(
                    {
                        // The first callback turns the spinner on for the request and the second
                        // turns it off.
                        swipeRefreshLayout.isRefreshing = true
                    },
                    {
                        swipeRefreshLayout.isRefreshing = false
                    }
            ))
            .subscribe(
                    { response ->
                        showRewards(
                                programRetailerId, response
                        )
                    },
                    { error ->
                        showError(activity, error)
                    }
            )

    }


    private fun showRewards(programRetailerId : String, response: MyRewardResponse) {

        // A null list from the server becomes an empty list, so the list is cleared rather than
        // left unchanged.
        val rewardItems = response.rewardItems?.toList().orEmpty()

        val layoutManager = recyclerView.layoutManager

        // The layout manager state is saved before the rows are replaced and restored afterwards,
        // so a refresh keeps the current scroll position instead of jumping to the top.
        val listState = layoutManager?.onSaveInstanceState()
        universalListAdapter.setItems(
                rewardItems.map {
                    MyRewardItemRow(programRetailerId, it)
                }
        )
        layoutManager?.onRestoreInstanceState(listState)

        errorTextView.visibility = View.GONE

    }

    /**
     * A null error becomes UnknownError, which is not a ConnectivityException, so it goes to the
     * dialog handler.
     */
    private fun showError(activity: FragmentActivity, error: Throwable?) {
        // Connectivity errors are shown inline; any other error is passed on to the error dialog handler.
        val result = Option.of(error ?: UnknownError()).orNull()
            ?.let { throwable ->
                when (throwable) {
                    is ConnectivityException -> {
                        errorTextView.text = throwable.message
                        errorTextView.visibility = View.VISIBLE
                        universalListAdapter.setItems(emptyList())
                        // Returning empty here means no dialog follows the inline message.
                        Option.empty()
                    }
                    else -> Option.of(throwable)
                }
            }
            ?: Option.empty()
        // The handler passes its message to this callback, which shows the message inline and
        // clears the list in the same way as the connectivity case.
        val showErrorDialog = ErrorDialogs.errorHandler(activity) { message: CharSequence?, _: Throwable ->
            errorTextView.text = message
            errorTextView.visibility = View.VISIBLE
            universalListAdapter.setItems(emptyList())
        }
        result.orNull()?.let { showErrorDialog(it) } ?: Option.empty()
    }

}
