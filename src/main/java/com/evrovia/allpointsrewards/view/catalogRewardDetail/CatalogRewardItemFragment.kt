/*
 * Shows the details of one catalog reward and runs the claim flow that matches its fulfillment
 * type. newInstance packs the reward, reward id, location and radius flag into arguments, which
 * onCreate reads back. onViewCreated fills the views and creates the CompositeDisposable that
 * holds every claim subscription until onDestroyView disposes it. A click on the claim button runs
 * one of three Rx chains: in-store barcode confirms and opens ClaimActivity, loyalty reward
 * confirms and posts the claim, and external fulfillment collects location, profile and address
 * before two confirmations and the post. Unknown types instead offer to open the market URL, and
 * failures from the claim chains go to a shared error dialog handler.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.model.AddressComponent
import com.evrovia.allpointsrewards.model.AddressData
import com.evrovia.allpointsrewards.model.AddressService
import com.evrovia.allpointsrewards.model.CatalogRewardItem
import com.evrovia.allpointsrewards.model.ClaimData
import com.evrovia.allpointsrewards.model.ClaimsService
import com.evrovia.allpointsrewards.model.PostCatalogRewardClaim
import com.evrovia.allpointsrewards.model.v1Service.ConsumerResponse
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.AspectRatioImageView
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity
import com.evrovia.allpointsrewards.view.connectivity.fetchConsumer
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.connectivity.confirmDialog
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.RewardListActivity
import com.evrovia.allpointsrewards.view.registrationScreen.util.CardInputValidator
import com.evrovia.doublekwik.R

import shared.common.core.data.errors.UnknownError
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationAware
import shared.mobile.core.ui.ErrorDialogs
import shared.mobile.core.util.optional.ErrorMapper
import shared.mobile.core.util.optional.Option

import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CatalogRewardItemFragment : Fragment() {

    /**
     * Taken from the arguments, not from a live fix; its latitude, longitude and accuracy go as
     * strings into every posted claim and into the ClaimActivity intent.
     */
    private lateinit var location: Location
    private lateinit var rewardId: String
    private lateinit var catalogId: String
    /**
     * Decides whether an in-store barcode claim shows the claim confirmation or only the
     * must-be-at-the-store notice.
     */
    private var withinClaimRadius: Boolean = false
    /**
     * Created in onViewCreated and disposed in onDestroyView, so onDestroyView relies on
     * onViewCreated having run first; disposing cancels any dialog or request still pending for
     * this view.
     */
    private lateinit var onViewCreatedCompositeDisposable: CompositeDisposable
    private lateinit var catalogRewardItem: CatalogRewardItem
    private lateinit var media: AspectRatioImageView

    val viewCache = mutableMapOf<Int, View>()

    private val retrofit get() = AllPointRewardsApplication.instance.retrofit
    /**
     * Because these are getters, every access calls retrofit.create again and builds a new service
     * proxy rather than reusing one.
     */
    private val claimsService get() = retrofit.create(ClaimsService::class.java)
    private val addressService get() = retrofit.create(AddressService::class.java)

    companion object {
        // The bundle keys written here must match the ones onCreate reads; a fragment built
        // without these arguments fails in onCreate.
        fun newInstance(
            catalogRewardItem: CatalogRewardItem,
            rewardId: String,
            location: Location,
            withinClaimRadius: Boolean
        ): CatalogRewardItemFragment {
            return CatalogRewardItemFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("LOCATION", location)
                    putString("REWARD_ID", rewardId)
                    putParcelable("CATALOG_REWARD_ITEM", catalogRewardItem)
                    putBoolean("WITHIN_CLAIM_RADIUS", withinClaimRadius)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends every claim chain started from this view, so no callback touches the activity after
        // the view is gone.
        onViewCreatedCompositeDisposable.dispose()
        clearViewCache()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reward_item, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! casts make the location, reward id and reward item required arguments; a missing
        // one throws here rather than later in the view.
        location = arguments?.getParcelable("LOCATION")!!
        rewardId = arguments?.getString("REWARD_ID")!!
        catalogRewardItem = arguments?.getParcelable("CATALOG_REWARD_ITEM")!!
        // Bundle.getBoolean already returns false for a missing key, so the radius flag defaults
        // to outside the radius.
        withinClaimRadius = arguments?.getBoolean("WITHIN_CLAIM_RADIUS") ?: false
        // The reward item must carry an id, which becomes the catalog id sent with claims and
        // analytics.
        catalogId = catalogRewardItem.id!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        media = view.findViewById(R.id.media)

        // Uses the first media entry whose type is "image"; if there is none, or its url is null,
        // no image is loaded and the view keeps its layout default.
        catalogRewardItem.media
            ?.firstOrNull { it?.type == "image" }
            ?.url
            ?.let { ApiClient.imageUrl(it) }
            ?.let { resolvedUrl ->
                GlideApp.with(this)
                    .load(resolvedUrl)
                    .into(media)
            }

        val tagger: TextView = view.findViewById(R.id.tagger)
        tagger.text = catalogRewardItem.availabilityMessage
        // Hides the tag line when the availability message is null or empty, so no empty strip is
        // shown.
        tagger.visibility =
            if (catalogRewardItem.availabilityMessage.isNullOrEmpty()) View.GONE else View.VISIBLE

        val rewardsTitle: TextView = view.findViewById(R.id.rewardsTitle)
        rewardsTitle.text = catalogRewardItem.title

        val description: TextView = view.findViewById(R.id.description)
        description.text = catalogRewardItem.description

        val pointsRequiredMessage: TextView = view.findViewById(R.id.pointsRequiredMessage)
        pointsRequiredMessage.text = catalogRewardItem.pointsRequiredMessage

        // Progress is only set when both point values are present; otherwise the bar keeps its
        // layout value.
        if (catalogRewardItem.pointsNeeded != null && catalogRewardItem.pointsRequired != null) {
            val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
            // Fraction of points already earned, as a percentage: pointsNeeded 25 and
            // pointsRequired 100 give 100 * (1 - 0.25) = 75.
            progressBar.progress =
                (100 * (1 - (catalogRewardItem.pointsNeeded!!.toDouble() / catalogRewardItem.pointsRequired!!.toDouble()))).toInt()
        }

        val pointsNeededMessage: TextView = view.findViewById(R.id.pointsNeededMessage)
        pointsNeededMessage.text = catalogRewardItem.pointsNeededMessage

        val claimButton: Button = view.findViewById(R.id.claimButton)
        // Claiming is allowed only when exactly 0.0 points are still needed; a null pointsNeeded
        // compares unequal and leaves the button disabled.
        claimButton.isEnabled = catalogRewardItem.pointsNeeded == 0.0

        val unavailableMessage: TextView = view.findViewById(R.id.unavailableMessage)
        // A null isAvailable counts as unavailable, so the message is shown unless the flag is
        // true.
        unavailableMessage.visibility =
            if (catalogRewardItem.isAvailable == true) View.GONE else View.VISIBLE
        unavailableMessage.text = catalogRewardItem.unavailableMessage

        onViewCreatedCompositeDisposable = CompositeDisposable()

        claimButton.setOnClickListener {
            // A null or unrecognised fulfillment type falls to the else branch; each known type
            // adds its subscription to the composite so it is cancelled with the view.
            when (catalogRewardItem.fulfillmentConfigType) {
                "LoyaltyReward" -> onViewCreatedCompositeDisposable.add(buildLoyaltyRewardClaim())
                "InStoreBarcode" -> onViewCreatedCompositeDisposable.add(buildInStoreBarcodeClaim())
                "ExtFulfillment" -> onViewCreatedCompositeDisposable.add(buildExtFulfillmentClaim())
                else -> {
                    // Unknown fulfillment type: ask the user to update the app
                    val alert = AlertDialog.Builder(requireActivity())
                    alert.setMessage(getString(R.string.please_update_message))
                    alert.setPositiveButton(getString(R.string.ok)) { _, _ ->
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.market_url))
                                )
                            )
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.cannot_open_play_store),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    alert.setNegativeButton(getString(R.string.cancel), null)
                    alert.show()
                }
            }
        }
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Only informs the user; this dialog's result starts no further work.
     */
    private fun buildStoreDialog(activity: FragmentActivity): Maybe<Unit> {
        val title = activity.getString(R.string.you_must_be_at_the_store)
        val template = activity.getString(R.string.you_must_be_at_the_store_message)
        val ok = activity.getString(R.string.ok)
        return DialogHelper.confirmDialog(activity, title, template, ok)
    }

    private fun buildInStoreDialog(activity: FragmentActivity): Maybe<Unit> {
        val title = activity.getString(R.string.claim_this_reward)
        // Nullable claim time and points are converted with toInt and pass through as null when
        // missing.
        val message = activity.getString(
            R.string.claim_this_reward_in_store_message,
            catalogRewardItem.claimTimeMinutes?.toInt(),
            catalogRewardItem.title,
            catalogRewardItem.pointsRequired?.toInt()
        )
        val confirm = activity.getString(R.string.claim_now)
        return DialogHelper.confirmDialog(
            activity,
            title,
            message,
            confirm,
            activity.getString(R.string.cancel)
        )
    }

    private fun buildClaimDialog(): Maybe<Unit> {
        val activity = requireActivity()
        val title = getString(R.string.claim_this_reward)
        val message = getString(
            R.string.claim_this_reward_3rd_party_message,
            catalogRewardItem.title, catalogRewardItem.pointsRequired?.toInt()
        )
        val confirm = getString(R.string.claim_now)
        return DialogHelper.confirmDialog(activity, title, message, confirm, getString(R.string.cancel))
    }

    private fun buildInStoreBarcodeClaim(): Disposable {
        // Inside the radius the user confirms and then goes to ClaimActivity; outside it, only the
        // notice appears, and empty handlers ignore its result and any error.
        return if (withinClaimRadius) {
            buildInStoreDialog(requireActivity())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { openClaimActivity() },
                    { showInStoreClaimError(it) })
        } else {
            buildStoreDialog(requireActivity())
                .subscribe({}, {})
        }
    }

    private fun buildLoyaltyRewardClaim(): Disposable {
        // The host activity's layout must contain the overlay and progress views, otherwise the !!
        // throws when the button is clicked.
        val overlay = requireActivity().findViewById<View>(R.id.catalog_overlay)!!
        val progress = requireActivity().findViewById<View>(R.id.catalog_progress_bar)!!
        // The claim is posted only after the confirm dialog emits. The overlay callbacks are
        // handed to DialogHelper.progressTransformer around the request.
        return DialogHelper.confirmDialog(
            requireActivity(),
            getString(R.string.select_this_reward),
            getString(
                R.string.select_this_reward_message,
                catalogRewardItem.title, catalogRewardItem.pointsRequiredMessage
            ),
            getString(R.string.select_positive),
            getString(R.string.cancel)
        )
            .flatMap { postClaim() }
            .compose(
                DialogHelper.progressTransformer(
                    ShowOverlayOnCatalog(overlay, progress),
                    HideOverlayOnCatalog(overlay, progress),
                )
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onLoyaltyClaimSuccess() },
                { onLoyaltyClaimError(it) })
    }

    private fun buildExtFulfillmentClaim(): Disposable {
        val overlay = requireActivity().findViewById<View>(R.id.catalog_overlay)!!
        val progress = requireActivity().findViewById<View>(R.id.catalog_progress_bar)!!
        // Here the progress transformer wraps the whole chain, including the location lookup,
        // profile fetch, address lookup and both confirmation dialogs, not only the post.
        return buildPostClaimChain()
            .compose(
                DialogHelper.progressTransformer(
                    ShowOverlayOnClaim(overlay, progress),
                    HideOverlayOnClaim(overlay, progress),
                )
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onExternalClaimSuccess(it) },
                { showExternalClaimError(it) })
    }

    /**
     * The last argument is a fixed source label; coordinates come from the argument location as
     * strings.
     */
    private fun openClaimActivity() {
        startActivity(
            ClaimActivity.newIntent(
                rewardId,
                catalogId,
                location.latitude.toString(),
                location.longitude.toString(),
                location.accuracy.toString(),
                "Catalog Reward"
            )
        )
    }

    private fun onLoyaltyClaimSuccess() {
        // Logs the claim, then opens the reward list and finishes the current activity; the
        // activity is captured first so finish applies to the one that started the list.
        val analytics = AllPointRewardsApplication.instance.firebaseAnalytics
        analytics.logEvent("view_item", Bundle().apply {
            putString("item_id", rewardId)
            putString("item_name", catalogRewardItem.title)
            putString("item_description", catalogRewardItem.description)
            putString("claim_type", "loyalty_reward")
            putString("catalog_id", catalogId)
            putString("item_category", "catalog_reward")
            putString("content_type", "claim")
        })
        val activity: Activity = requireActivity()
        startActivity(RewardListActivity.createIntent())
        activity.finish()
    }

    private fun onExternalClaimSuccess(data: ClaimData) {
        val analytics = AllPointRewardsApplication.instance.firebaseAnalytics
        analytics.logEvent("view_item", Bundle().apply {
            putString("item_id", rewardId)
            putString("item_name", data.title)
            putString("item_description", data.description)
            putString("claim_type", "external_fulfilment")
            putString("catalog_id", catalogId)
            putString("item_category", "catalog_reward")
            putString("content_type", "claim")
        })
        // Only an explicit true shows the dialog, using server title and message with local
        // defaults; the detail refresh then waits for dismissal, while null or false refreshes at
        // once.
        if (data.showCustomDialog == true) {
            val dialog = AlertDialog.Builder(requireActivity())
            dialog.setTitle(
                data.confirmationDialog?.title
                    ?: getString(R.string.your_information_has_been_sent)
            )
            dialog.setMessage(
                data.confirmationDialog?.message
                    ?: getString(R.string.check_your_email_for_more_details)
            )
            dialog.setPositiveButton(getString(R.string.ok), null)
            dialog.setOnDismissListener { refreshRewardDetail() }
            dialog.show()
        } else {
            refreshRewardDetail()
        }
    }

    // Each error handler passes the failure to the shared error dialog handler
    private fun showInStoreClaimError(error: Throwable?) {
        // A null throwable is replaced with UnknownError, so the handler always receives an error
        // object.
        val result = Option.of(error ?: UnknownError())
        val handler = ErrorDialogs.errorHandler(requireActivity())
        // If unwrapping yields null the handler is not called and no dialog appears; the value of
        // the whole expression is discarded.
        ErrorMapper.unwrap(result)?.let { handler(it) } ?: Option.empty()
    }

    private fun onLoyaltyClaimError(error: Throwable?) {
        val result = Option.of(error ?: UnknownError())
        val handler = ErrorDialogs.errorHandler(requireActivity())
        ErrorMapper.unwrap(result)?.let { handler(it) } ?: Option.empty()
    }

    private fun showExternalClaimError(error: Throwable?) {
        val result = Option.of(error ?: UnknownError())
        val handler = ErrorDialogs.errorHandler(requireActivity())
        ErrorMapper.unwrap(result)?.let { handler(it) } ?: Option.empty()
    }

    /**
     * Each step starts only after the previous one emits, so a step that completes empty, such as
     * a cancelled dialog, ends the chain with nothing posted and neither subscriber callback
     * called.
     */
    private fun buildPostClaimChain(): Maybe<ClaimData> {
        // The host activity must implement both LocationAware and ConnectivityHost or these casts
        // throw; the location emitted here is not used, because postClaim sends the argument
        // location.
        return LocationHelper.requireLocation(requireActivity() as LocationAware)
            .flatMap { (requireActivity() as ConnectivityHost).fetchConsumer().toMaybe() }
            .flatMap { profile -> lookupAddress(profile) }
            .flatMap { (profile, addressData) ->
                buildProfileConfirmDialog(profile, ErrorMapper.unwrap(addressData))
            }
            .flatMap { buildClaimDialog() }
            .flatMap { postClaim() }
    }

    // Pairs the profile with its geocoded address; the address is empty when it cannot be looked up
    private fun lookupAddress(profile: ConsumerResponse) = run {
        val postalCode = profile.postalCode
        val countryCode = profile.country?.let { CardInputValidator.countryOf(it) }?.code
        // A lookup is attempted only when both the postal code and a country code resolved through
        // CardInputValidator are non-blank.
        val addressData = if (!postalCode.isNullOrBlank() && !countryCode.isNullOrBlank()) {
            fetchAddress(postalCode, countryCode)
                .map { ErrorMapper.wrap(it) }
                .onErrorReturn { Option.empty() }
        } else {
            Single.just(Option.empty())
        }
        addressData
            .flatMap { Single.just(profile to it) }
            .toMaybe()
    }

    private fun fetchAddress(postalCode: String, countryCode: String): Single<AddressData> {
        // The request runs on the IO scheduler and its result is delivered on the main thread,
        // where the dialog that uses it is built.
        return addressService
            .getAddress(postalCode = postalCode, country = countryCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun buildProfileConfirmDialog(
        profile: ConsumerResponse?,
        address: AddressData?,
    ): Maybe<Unit> {
        val activity = requireActivity()
        val title = activity.getString(R.string.confirm_your_profile)
        val template = activity.getString(R.string.confirm_your_profile_message)
        val placeholder = activity.getString(R.string.not_provided)

        // Blank or missing profile fields are replaced with localized not-provided strings so
        // every line of the message has text.
        val addressLine1 = profile?.addressLine1?.takeIf { it.isNotBlank() }
            ?: activity.getString(R.string.address_not_provided)

        // City and state are only shown when the address lookup succeeded
        val cityLine = if (address?.status == "OK") {
            // A missing result or component yields null, which orEmpty turns into an empty string,
            // so a partial match can still print ", IL ".
            val locality = address
                .findAddressComponent("locality")
                ?.long_name
                .orEmpty()
            val administrativeArea = address
                .findAddressComponent("administrative_area_level_1")
                ?.short_name
                .orEmpty()
            "$locality, $administrativeArea "
        } else {
            ""
        }

        val postalCode = profile?.postalCode?.takeIf { it.isNotBlank() }
            ?: activity.getString(R.string.postal_code_not_provided)

        val country = profile?.country?.takeIf { it.isNotBlank() }
            ?: activity.getString(R.string.country_not_provided)

        // Format arguments in order: full name, email, a three-line address block, and the phone
        // number or the generic not-provided text.
        val message = String.format(
            template,
            "${profile?.firstName} ${profile?.lastName}",
            profile?.email,
            buildString {
                append(addressLine1)
                append('\n')
                append(cityLine)
                append(postalCode)
                append('\n')
                append(country)
            },
            profile?.internationalCellNumber?.takeIf { it.isNotBlank() } ?: placeholder
        )

        val confirm = activity.getString(R.string.continue_text)
        val cancel = activity.getString(R.string.cancel)

        return DialogHelper.confirmDialog(activity, title, message, confirm, cancel)
    }

    // First component of the first geocoding result whose types contain the given type
    private fun AddressData?.findAddressComponent(type: String): AddressComponent? =
        this?.results
            ?.firstOrNull()
            ?.address_components
            ?.firstOrNull { component -> component?.types?.contains(type) == true }

    private fun postClaim(): Maybe<ClaimData> {
        // Builds the claim request from the claims service, both ids and the argument location,
        // and exposes it as a Maybe so it chains after the dialogs.
        return PostCatalogRewardClaim(
            claimsService,
            rewardId,
            catalogId,
            location.latitude.toString(),
            location.longitude.toString(),
            location.accuracy.toString()
        )
            .toMaybe()
    }

    private fun refreshRewardDetail() {
        // Does nothing unless the fragment in reward_detail_fragment is a
        // CatalogRewardDetailFragment; otherwise it asks that fragment to subscribe to location
        // again.
        requireActivity()
            .supportFragmentManager
            .findFragmentById(R.id.reward_detail_fragment)
            .let { it as? CatalogRewardDetailFragment }
            ?.subscribeToLocation()
    }

    /**
     * Show and hide callbacks passed to the progress transformer for the external fulfillment
     * claim; making the overlay clickable lets it take touches while the progress view is visible.
     */
    private class ShowOverlayOnClaim(
        val overlay: View,
        val progress: View
    ) : () -> Unit {
        override fun invoke() {
            overlay.isClickable = true
            progress.visibility = View.VISIBLE
        }
    }

    /**
     * Reverses ShowOverlayOnClaim: the overlay stops taking clicks and the progress view is
     * removed from layout.
     */
    private class HideOverlayOnClaim(
        val overlay: View,
        val progress: View
    ) : () -> Unit {
        override fun invoke() {
            overlay.isClickable = false
            progress.visibility = View.GONE
        }
    }

    /**
     * Same body as ShowOverlayOnClaim, used instead for the loyalty reward claim.
     */
    private class ShowOverlayOnCatalog(
        val overlay: View,
        val progress: View
    ) : () -> Unit {
        override fun invoke() {
            overlay.isClickable = true
            progress.visibility = View.VISIBLE
        }
    }

    /**
     * Reverses ShowOverlayOnCatalog for the loyalty reward claim.
     */
    private class HideOverlayOnCatalog(
        val overlay: View,
        val progress: View
    ) : () -> Unit {
        override fun invoke() {
            overlay.isClickable = false
            progress.visibility = View.GONE
        }
    }
}
