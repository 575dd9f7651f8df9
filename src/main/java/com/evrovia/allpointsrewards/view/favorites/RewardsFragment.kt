/*
 * Shows a refreshable list of rewards, optionally for one retailer whose id comes from the
 * fragment arguments under "AppRetailerId". A load reads the location if one is available and
 * posts a hand-built JSON reward request through ApiClient. It then parses the reply with Gson,
 * checks it with orErrorSingle and maps it to list items. onStart starts a load, onStop disposes
 * it, and a swipe replaces the running load with a new one; the swipe spinner stays on while a
 * load runs. Connectivity failures replace the list with a message, and other failures go to the
 * shared error dialogs.
 */
package com.evrovia.allpointsrewards.view.favorites

import android.app.Activity
import android.location.Location
import android.net.Uri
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
import com.evrovia.allpointsrewards.model.RewardListResponse
import com.evrovia.allpointsrewards.model.RewardRequest
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.UniversalListAdapter
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityException
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.RewardItemMapper
import com.evrovia.doublekwik.R
import shared.common.core.data.config.ServiceConfig
import shared.common.core.data.errors.UnknownError
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.mobile.core.ui.ErrorDialogs
import shared.mobile.core.util.optional.ErrorMapper
import shared.mobile.core.util.optional.Option
import io.reactivex.disposables.Disposable
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class RewardsFragment: Fragment() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var listAdapter: UniversalListAdapter
    private lateinit var errorTextView: TextView

    /**
     * Set in onStart and replaced on each swipe. It is lateinit, so a refresh or onStop before the
     * first onStart would throw.
     */
    private lateinit var onStartDisposable: Disposable

    /**
     * A missing location does not stop the load. An empty result becomes Option.empty, which
     * requestRewardList receives as null and sends as null coordinates.
     */
    private fun loadRewards(activity: Activity): Single<RewardListResponse> {

        // The activity must implement LocationAware, or the cast throws.
        return LocationHelper.optionalLocation(activity as LocationAware)
            .toSingle(Option.empty())
            .flatMap { location ->
                requestRewardList(ErrorMapper.toNullable(location))
            }

    }

    /**
     * Disposing first cancels any load still in flight, so an older reply cannot overwrite a newer
     * one.
     */
    private fun refreshRewards() {
        onStartDisposable.dispose()
        onStartDisposable = createRewardsSubscription()
    }

    private fun createRewardsSubscription(): Disposable {
        // requireActivity throws if the fragment is detached, so that failure happens at
        // subscription time rather than in a later callback.
        val activity = requireActivity()

        return loadRewards(activity)
            .compose(DialogHelper.progressTransformer(
                onStart = { swipeRefreshLayout.isRefreshing = true },
                onEnd = { swipeRefreshLayout.isRefreshing = false }))
            .subscribe({ showRewards(it) },
                { handleRewardsError(activity, it) })
    }

    override fun onStart() {
        super.onStart()
        onStartDisposable = createRewardsSubscription()
    }

    override fun onStop() {
        super.onStop()
        onStartDisposable.dispose()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.allreward_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!
        listAdapter = UniversalListAdapter()
        recyclerView.adapter = listAdapter
        errorTextView = view.findViewById<TextView>(R.id.error_text_view)!!

        swipeRefreshLayout.setOnRefreshListener { refreshRewards() }
        context?.let {
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.primary))
        }
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    /**
     * Throws on malformed JSON. Inside map, that exception becomes the Single's error and ends in
     * handleRewardsError.
     */
    private fun parseRewardList(json: String): RewardListResponse {
        return ApiClient.gsonInstance.fromJson(json, RewardListResponse::class.java)
    }

    /**
     * The mapper receives the raw retailer id from the arguments, while the request sends the
     * encoded form. The scroll position is not preserved across reloads here.
     */
    private fun showRewards(response: RewardListResponse) {
        val listOfItems = RewardItemMapper.map(response, arguments?.getString("AppRetailerId"))
        errorTextView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        listAdapter.setItems(listOfItems)
    }

    private fun handleRewardsError(activity: FragmentActivity, e: Throwable?) {
        // Connectivity errors are shown in place of the list; any other error goes to the shared error handler.
        (ErrorMapper.toNullable(Option.of(e ?: UnknownError()))
            ?.let { nonNullException ->
                when (nonNullException) {
                    is ConnectivityException -> {

                        // The list stays hidden until a later load succeeds.
                        errorTextView.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE

                        errorTextView.text = nonNullException.message
                        Option.empty<Throwable>()
                    }
                    else -> Option.of(nonNullException)
                }
            } ?: Option.empty())
            .let { result ->
                val handler = ErrorDialogs.errorHandler(activity)
                ErrorMapper.toNullable(result)?.let(handler) ?: Option.empty()
            }
    }

    /**
     * The coordinates are null when there is no location, and the retailer id is null when there
     * is no "AppRetailerId" argument. Null values go into the request as null.
     */
    private fun requestRewardList(location: Location?) : Single<RewardListResponse> {
        // The base URL is joined to the path with no separator, so it must end with a slash.
        val uri = Uri.parse("${ServiceConfig.baseUrl()}RewardsService.svc/GetTypeWiseRewardList")
        val latitude = location?.latitude?.toString()
        val longitude = location?.longitude?.toString()
        // The auth token is read through ApiClient from the application instance on each request.
        val authToken = ApiClient.getAuthToken(AllPointRewardsApplication.instance)
        var retailerId : String? = null
        if (arguments != null) {
            // The retailer id is encoded by ApiClient.encodeRetailerId before it goes into the
            // Deviceid field.
            retailerId = arguments?.getString("AppRetailerId")?.let { ApiClient.encodeRetailerId(it) }
        }

        // The body is serialised with ApiClient.toJson and sent with a JSON UTF-8 content type.
        val body = ApiClient.toJson(
            RewardRequest(
                RewardType = "4",
                AuthToken = authToken,
                ClientLatitude = latitude,
                ClientLongitude = longitude,
                Deviceid = retailerId
            )).toRequestBody("application/json; charset=utf-8".toMediaType())
        // The response text is parsed with the shared Gson instance before orErrorSingle sees it,
        // so malformed JSON fails in the parsing step.
        return ApiClient.httpPostUriSingle(uri, body)
            .map { responseBody -> parseRewardList(responseBody) }
            .flatMap { response -> response.orErrorSingle }
    }
}
