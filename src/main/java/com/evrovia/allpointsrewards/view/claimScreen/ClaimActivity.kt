/*
 * Submits a claim for one of three kinds of offer and shows the outcome. onCreate picks the path
 * from the intent extras: a deal or an earned reward waits on askLocationMaybe and then posts with
 * that location, while a catalog reward posts with coordinates already carried as strings in the
 * intent. Each path ends as a Maybe observed on the main thread. Success fades the progress bar,
 * reports to ClaimState and adds a ClaimFragment; failure logs an analytics event and hands the
 * error to errorDialogHandler. The subscription is kept so onDestroy can dispose it, and
 * permission and activity results are forwarded to LocationHelper.
 */
package com.evrovia.allpointsrewards.view.claimScreen

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import com.evrovia.allpointsrewards.model.ClaimData
import com.evrovia.allpointsrewards.model.ClaimsService
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.RewardDetails
import com.evrovia.allpointsrewards.model.PostCatalogRewardClaim
import com.evrovia.allpointsrewards.model.PostDealClaim
import com.evrovia.allpointsrewards.model.PostRewardClaim
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.GuidHolder
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.doublekwik.R
import shared.mobile.core.util.optional.Option
import shared.lib.core.util.result.Result
import shared.lib.core.util.result.unwrap
import shared.mobile.core.services.claims.ClaimState
import shared.common.core.data.errors.UnknownError
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationMixin
import shared.common.lib.android.location.askLocationMaybe
import shared.mobile.core.ui.errorDialogHandler
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_claim.*
import retrofit2.Retrofit
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

/**
 * Handles the new claim process
 */
class ClaimActivity : AppCompatActivity(), LocationAware, ConnectivityHost {

    companion object {
        /**
         * Builds the catalog-reward path: onCreate takes it only when neither a
         * DealDetailsResponse nor a rewardDetails extra is present, and it reads every value back
         * as a string, for example latitude "43.65".
         */
        fun newIntent(rewardId: String, catalogId: String, latitude: String, longitude: String, accuracy: String, offerType: String): Intent {
            return Intent(AllPointRewardsApplication.instance, ClaimActivity::class.java).apply {
                putExtra("rewardId", rewardId)
                putExtra("catalogId", catalogId)
                putExtra("latitude", latitude)
                putExtra("longitude", longitude)
                putExtra("accuracy", accuracy)
                putExtra("offerType", offerType)
            }
        }

        /**
         * Builds the earned-reward path, for which onCreate fixes offerType to "Reward" and takes
         * offerId from rewardDetails.rewardId.
         */
        fun newRewardIntent(rewardDetails: RewardDetails, location: Location?): Intent {
            return Intent(AllPointRewardsApplication.instance, ClaimActivity::class.java).apply {
                putExtra("rewardDetails", rewardDetails)
                putExtra("location", location)
            }
        }

        /**
         * Builds the deal path; onCreate checks the deal extra first, so it wins if a reward extra
         * is also present.
         */
        fun newDealIntent(dealDetails: DealDetailsResponse, offerType: String): Intent {
            return Intent(AllPointRewardsApplication.instance, ClaimActivity::class.java).apply {
                putExtra("DealDetailsResponse", dealDetails)
                putExtra("offerType", offerType)
            }
        }
    }

    /**
     * Set only on the catalog path, so ClaimFragment receives null for deals and earned rewards.
     */
    private var catalogId: String? = null

    /**
     * Both mixins are assigned in onCreate, before any claim request is built.
     */
    override lateinit var locationMixin: LocationMixin
    override lateinit var connectivityMixin: ConnectivityState

    lateinit var retrofit: Retrofit
    private var disposable: Disposable? = null
    private var claimsService: ClaimsService? = null
    /**
     * Holds the most recent "done" confirmation dialog; callers can read it but only this class
     * replaces it.
     */
    var alertDialog: AlertDialog? = null
        private set
    /**
     * True between onResume and onPause, false otherwise.
     */
    var resumed = false
        private set
    /**
     * offerType and offerId are filled in by whichever onCreate branch runs, before the
     * subscription starts, and feed both the fragment and the failure event.
     */
    private var offerType: String? = null
    private var offerId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE stops screenshots and screen recording of the claim screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        this.setContentView(R.layout.activity_claim)
        setSupportActionBar(toolbar)

        locationMixin = LocationMixin(this)
        connectivityMixin = ConnectivityState(this)

        retrofit = AllPointRewardsApplication.instance.retrofit
        // Stored as nullable, so each request builder falls back to a Single.error when it is
        // missing.
        claimsService = retrofit.create(ClaimsService::class.java)

        val dealDetails = intent.parcelableExtra<DealDetailsResponse>("DealDetailsResponse")
        val rewardDetails = intent.parcelableExtra<RewardDetails>("rewardDetails")

        // All three branches produce a Maybe<ClaimData>, so one subscribe call covers every path.
        val claim = when {
            dealDetails != null -> {
                offerType = intent.stringExtra("offerType")
                offerId = dealDetails.dealId

                requestDealClaim(dealDetails)
            }
            rewardDetails != null -> {
                offerType = "Reward"
                offerId = rewardDetails.rewardId

                requestRewardClaim(rewardDetails)
            }
            else -> {
                offerType = intent.stringExtra("offerType")
                offerId = intent.stringExtra("rewardId")

                catalogId = intent.stringExtra("catalogId")
                // The catalog request is a Single and is converted so its type matches the two
                // location-based branches.
                requestClaim().toMaybe()
            }
        }.observeOn(AndroidSchedulers.mainThread())

        // Only success and error are handled; if the location Maybe completes empty, neither runs
        // and no fragment or dialog appears.
        disposable = claim.subscribe(this::showClaimResult, this::onClaimError)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.new_claim_menu, menu)
        return true
    }

    override fun onDestroy() {
        // Disposing cancels a pending claim so its callbacks do not run against a destroyed
        // activity.
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The done item asks for confirmation: the positive button finishes the activity, and the
        // negative button only dismisses the dialog.
        if (item.itemId == R.id.done) {
            val alertDialogBuilder = AlertDialog.Builder(this)

            alertDialogBuilder.setTitle(getString(R.string.done_with_coupon_with_question_mark))
            alertDialogBuilder.setMessage(getString(R.string.claim_done_message))

            alertDialogBuilder.setPositiveButton(getString(R.string.done)) { _, _ -> finish() }

            alertDialogBuilder.setNegativeButton(getString(R.string.not_done), null)

            alertDialog = alertDialogBuilder.create()
            alertDialog?.show()
        }

        // The superclass result is returned for every item, the done item included.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so LocationHelper can react to the location permission answer.
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    private fun requestClaim(): Single<ClaimData> = claimsService?.let {
        // A missing rewardId or catalogId becomes an empty string, while latitude, longitude and
        // accuracy are passed on as read, possibly null.
        val rewardId = intent.stringExtra("rewardId") ?: ""
        val claimCatalogId = intent.stringExtra("catalogId") ?: ""
        val latitude = intent.stringExtra("latitude")
        val longitude = intent.stringExtra("longitude")
        val accuracy = intent.stringExtra("accuracy")

        // The request passes through connectivityTransformer before anyone subscribes to it.
        PostCatalogRewardClaim(it, rewardId, claimCatalogId, latitude, longitude, accuracy)
                .compose(connectivityTransformer())
    } ?: Single.error(Exception("Claim Service is null"))

    private fun requestDealClaim(dealDetails: DealDetailsResponse): Maybe<ClaimData> {
        // The deal claim is only built after the location Maybe emits, and it receives that
        // emitted Result.
        return askLocationMaybe().flatMap { loc ->
            claimDealAtLocation(this, dealDetails, loc)
        }
    }

    private fun requestRewardClaim(rewardDetails: RewardDetails): Maybe<ClaimData> {
        return askLocationMaybe().flatMap { loc ->
            claimRewardAtLocation(this, rewardDetails, loc)
        }
    }

    private fun claimDealAtLocation(activity: ClaimActivity, dealDetails: DealDetailsResponse, loc: Result<Location?>): Maybe<ClaimData> {
        // The location may be null, and then each toString below yields the text "null", so the
        // post is sent with latitude "null".
        val location = loc.unwrap()
        return (activity.claimsService?.let {
            // A missing dealId is sent as an empty string.
            val dealId = dealDetails.dealId ?: ""
            val latitude = location?.latitude.toString()
            val longitude = location?.longitude.toString()
            val accuracy = location?.accuracy.toString()

            PostDealClaim(activity, it, dealId, latitude, longitude, accuracy)
        } ?: Single.error(Exception("Claim Service is null"))).toMaybe()
    }

    private fun claimRewardAtLocation(activity: ClaimActivity, rewardDetails: RewardDetails, loc: Result<Location?>): Maybe<ClaimData> {
        val location = loc.unwrap()
        return (activity.claimsService?.let {
            val rewardId = rewardDetails.rewardId ?: ""
            // Both identifiers default to empty strings when absent, the same way dealId does.
            val rewardEarnedId = rewardDetails.rewardEarnedId ?: ""
            val latitude = location?.latitude.toString()
            val longitude = location?.longitude.toString()
            val accuracy = location?.accuracy.toString()

            PostRewardClaim(activity, it, rewardId, rewardEarnedId, latitude, longitude, accuracy)
        } ?: Single.error(Exception("Claim Service is null"))).toMaybe()
    }

    private fun showClaimResult(data: ClaimData) {
        // Fades the spinner out over 100 ms and then sets it to GONE, so it stops taking up layout
        // space.
        progressBar.animate().setDuration(100L).alpha(0f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                progressBar.visibility = View.GONE
            }
        })

        // Reports 0 to ClaimState after every successful claim, before the fragment is added.
        ClaimState.update(0)

        supportFragmentManager.beginTransaction().apply {
            // The fragment gets the claim data together with the offer identifiers chosen in
            // onCreate.
            add(R.id.fragmentContainer, ClaimFragment.newInstance(data, offerType, offerId, catalogId))
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            commit()
        }
    }

    private fun onClaimError(e: Throwable) {
        //Record event of failed claim
        try {
            // The analytics call is wrapped in try, so a failure there cannot stop the error
            // dialog below from being shown.
            val claimFailureEvent = CustomEvent("Offer Claim Failure")
            claimFailureEvent.putCustomAttribute("Offer Type", offerType)
            claimFailureEvent.putCustomAttribute("Offer ID", offerId)
            // An exception with no message is logged with the generic "something went wrong"
            // string.
            claimFailureEvent.putCustomAttribute("Error Text", e.message ?: this@ClaimActivity.getString(R.string.something_went_wrong_message))
            claimFailureEvent.putCustomAttribute("User GUID", GuidHolder.instance?.guid)
            Answers.getInstance().logCustom(claimFailureEvent)
        } catch (ignored: Exception) {
        }

        // The error goes to errorDialogHandler, with finish() as the callback it is given.
        Option.of(e ?: UnknownError()).flatMap(errorDialogHandler { finish() })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so LocationHelper can handle results of screens it started, such as location
        // settings.
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }
}
