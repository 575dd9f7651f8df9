/*
 * Shows the deals of one place in a list, from the place id, header text and optional location
 * that newIntent puts in the intent. onCreate builds the mixins, the Retrofit DealsService and the
 * list and progress views, and logs one analytics list-view event. Each onStart starts
 * downloadDeals, which picks a location, posts the place id with its coordinates and fills the
 * adapter with DealItem rows. The matching onStop disposes that subscription, and a failure shows
 * API error dialogs whose dismissal closes the screen.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.GetDealsByPlaceIdBody
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.UniversalListAdapter
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.doublekwik.R
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import shared.common.core.data.errors.UnknownError
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationMixin
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.orNull
import shared.mobile.core.ui.showApiErrorDialogs

class PlacesDealScreen : AppCompatActivity(), ToolbarHost, LocationAware, ConnectivityHost {

    private lateinit var universalListAdapter: UniversalListAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var locationMixin: LocationMixin
    override lateinit var connectivityMixin: ConnectivityState
    private lateinit var dealsService: DealsService
    /**
     * Set by each onStart and disposed by the matching onStop, so a screen coming back to the
     * foreground downloads the deals again with a fresh subscription.
     */
    private lateinit var onStartDisposable: Disposable

    companion object {
        /**
         * The keys placeId, headerValue and location must match those read by getPlaceId, onCreate
         * and getLocationExtra; a null location makes downloadDeals fall back to LocationHelper.
         */
        fun newIntent(placeId: String, headerValue: String?, location: Location?): Intent =
            Intent(AllPointRewardsApplication.instance, PlacesDealScreen::class.java)
                .putExtra("placeId", placeId)
                .putExtra("headerValue", headerValue)
                .putExtra("location", location)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.deals_screen)
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin { setTitle(getString(R.string.deals)) }

        locationMixin = LocationMixin(this)
        connectivityMixin = ConnectivityState(this)

        // Created once per activity from the application-wide Retrofit object and used only by
        // downloadDeals.
        dealsService = AllPointRewardsApplication.instance.retrofit.create(DealsService::class.java)


        this.recyclerView = findViewById(R.id.recycler_view)
        recyclerView.let {
            it.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
            this.universalListAdapter = UniversalListAdapter()
            it.adapter = universalListAdapter
        }

        progressBar = findViewById(R.id.progress_bar)

        // The header text only labels the analytics event below; the toolbar title stays the fixed
        // deals string.
        val itemCategory = "${intent.getStringExtra("headerValue")} Place's Deals"

        val firebaseAnalytics = AllPointRewardsApplication.instance.firebaseAnalytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()
        onStartDisposable = downloadDeals()
    }

    override fun onStop() {
        super.onStop()
        // Disposing ends the request and its handlers, so no list update or error dialog reaches a
        // stopped screen.
        onStartDisposable.dispose()
    }

    /**
     * A missing placeId extra gives an empty string instead of null, and that value is still sent
     * to the service.
     */
    private fun getPlaceId(): String = intent.stringExtra("placeId").orEmpty()

    private fun getLocationExtra(): Location? = intent.getParcelableExtra("location")

    /**
     * Returns the live subscription, which the caller owns. The location source is chosen once: a
     * seeded location from the intent wins, otherwise LocationHelper supplies an Option that may
     * be empty. Each location value triggers one getDealsByPlaceId call, whose result passes
     * through the connectivity transformer and orErrorSingle before reaching the subscriber.
     */
    private fun downloadDeals(): Disposable {
        return (
            getLocationExtra()?.let { Observable.just(Option.of(it)) } // Prefer seed location if any
                ?: LocationHelper.currentLocationOption(this) // Else try to get current location
            )
            .flatMap { optionLocation ->
                val location = optionLocation.orNull()
                // With no location, both coordinates are sent as null.
                dealsService.getDealsByPlaceId(GetDealsByPlaceIdBody(getPlaceId(), location?.latitude?.toString(), location?.longitude?.toString()))
                    .compose(connectivityTransformer())
                    .flatMap { it.orErrorSingle }
                    .toObservable()
            }
            .compose(DialogHelper.progressTransformer({
                // The first block hides the list behind the progress bar while loading, and the
                // second reverses it.
                recyclerView.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            }) {
                recyclerView.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            })
            .subscribe({ response ->
                universalListAdapter.setItems(response.deals?.toList().orEmpty().map { DealItem(it) })
            }, { throwable ->
                val error = Option.of(throwable ?: UnknownError())
                // A null deals list became an empty list above; here any failure shows the API
                // error dialogs, and dismissing them finishes the activity.
                val errorHandler = showApiErrorDialogs(onDismiss = { finish() })
                error.orNull()?.let(errorHandler) ?: Option.none()
            })
    }
}
