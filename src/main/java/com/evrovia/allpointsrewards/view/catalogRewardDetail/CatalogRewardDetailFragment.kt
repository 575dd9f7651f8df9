/*
 * Shows one catalog reward's details, loaded for a location and a reward id taken from the hosting
 * activity's intent. On each start the fragment gets a location, either from the intent or from
 * LocationHelper, and asks a retained fragment for the reward. The answer comes back on that
 * fragment's rewardResults stream and is bound into the views, barcode area and detail list. A
 * share tap goes through a subject that takes the next reward result and opens a share dialog. Its
 * three subscriptions follow the create/destroy, view-created/view-destroyed and start/stop
 * lifecycle pairs.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.content.DialogInterface
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.transition.Fade
import android.transition.Slide
import android.transition.TransitionSet
import android.transition.Visibility
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.CallbackManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.core.config.isLocationsTest
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelTracker
import com.evrovia.allpointsrewards.model.CatalogRewardsResponse
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.asDate
import com.evrovia.allpointsrewards.view.parcelableExtra
import com.evrovia.allpointsrewards.view.stringExtra
import com.evrovia.allpointsrewards.view.catalogRewardDetail.items.DetailAdapter
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.CirclePageIndicator
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.RewardAdapter
import com.evrovia.allpointsrewards.view.catalogRewardDetail.pager.RewardViewPager
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.Barcode1DTask
import com.evrovia.doublekwik.R

import shared.mobile.core.ui.errorHandler
import lib.common.core.functional.either.Either
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.orNull
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationUnavailableException
import shared.common.core.data.errors.UnknownError
import app.base.core.platform.ui.share.ShareRewardDialog

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class CatalogRewardDetailFragment : Fragment() {

    private lateinit var mainContent: ScrollView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var rewardViewPager: RewardViewPager
    private lateinit var circlePageIndicator: CirclePageIndicator
    private lateinit var rewardsTitle: TextView
    private lateinit var description: TextView
    private lateinit var viewRewardButton: Button
    private lateinit var pointsAccruedMessage: TextView
    private lateinit var expiration: TextView
    private lateinit var divider: View
    private lateinit var scan: TextView
    private lateinit var barcodeLayout: LinearLayout
    private lateinit var barcode: ImageView
    private lateinit var barcodeNumber: TextView
    private lateinit var fakeBarcodeLayout: RelativeLayout
    private lateinit var fakeBarcodeImage: ImageView
    private lateinit var noBarcodeMessage: TextView

    /**
     * Handed to ShareRewardDialog. It is created once per fragment instance, so it outlives view
     * recreation.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /**
     * Emits one Unit per tap on the share menu item. It is created in onCreate, so it survives
     * view recreation, unlike the view-scoped composite.
     */
    private lateinit var shareButtonPublishSubject: PublishSubject<Unit>
    /**
     * Disposed in onDestroy. It holds the share pipeline built in onCreate.
     */
    private lateinit var onCreateDisposable: Disposable
    /**
     * Replaced with a fresh composite in each onViewCreated and disposed in onDestroyView. A
     * disposed composite would immediately dispose anything added to it later.
     */
    private lateinit var onViewCreatedCompositeDisposable: CompositeDisposable
    /**
     * Holds the location request started in onStart, so onStop can cancel a lookup that is still
     * pending.
     */
    private lateinit var onStartDisposable: Disposable
    /**
     * Holds the rewards requests and results. Because it is looked up rather than created here, it
     * is shared with whatever added it under its tag.
     */
    private lateinit var catalogRewardRetainedFragment: CatalogRewardRetainedFragment
    private val viewCache = mutableMapOf<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shareButtonPublishSubject = PublishSubject.create()
        // Requires a fragment tagged with CatalogRewardRetainedFragment's canonical class name to
        // be in the activity's support fragment manager already. The unchecked cast throws if it
        // is missing or of another type.
        catalogRewardRetainedFragment = (requireActivity() as AppCompatActivity).supportFragmentManager.findFragmentByTag(CatalogRewardRetainedFragment::class.java.canonicalName) as CatalogRewardRetainedFragment

        // For each share tap, only the first item rewardResults gives to the new subscription is
        // taken. This means one tap opens at most one share dialog, and only once a result is
        // available.
        onCreateDisposable = shareButtonPublishSubject
            .flatMap { catalogRewardRetainedFragment.rewardResults.take(1) }
            .subscribe(this::onShareResult)
    }

    override fun onDestroy() {
        super.onDestroy()
        onCreateDisposable.dispose()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onViewCreatedCompositeDisposable.dispose()
        clearViewCache()
    }

    override fun onStart() {
        super.onStart()
        // A fresh location lookup and reward request runs on every start, so returning to this
        // screen reloads the reward.
        onStartDisposable = subscribeToLocation()
    }

    override fun onStop() {
        super.onStop()
        onStartDisposable.dispose()
    }

    /**
     * Pops the back stack entry named "carousel", the name onViewRewardClicked uses when it pushes
     * CatalogRewardFragment, along with everything above it. Popping after the state is saved
     * throws IllegalStateException, which is logged instead of crashing. After that it resolves a
     * location and turns it into a rewards request.
     */
    fun subscribeToLocation(): Disposable {
        try {
            // Drop any carousel left on the back stack
            requireActivity().supportFragmentManager.popBackStack(
                "carousel", FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        } catch (e: IllegalStateException) {
            ApiClient.logError(e)
        }

        // Use the location passed in the intent, otherwise ask for the current one
        val locationSource = requireActivity().intent.parcelableExtra<Location>("location")
            ?.let { Single.just(it) } ?: LocationHelper.requireLocation(requireActivity() as LocationAware)
            .switchIfEmpty(Single.error(LocationUnavailableException()))

        // Observed on the main thread because both callbacks reach the activity, and the error
        // path shows dialogs.
        return locationSource
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ location ->
                requestRewardAtLocation(location)
            }, { error ->
                showLocationError(error)
            })
    }

    /**
     * Used by pull-to-refresh. Each refresh adds another location subscription to the view
     * composite, and all of them are disposed together in onDestroyView.
     */
    private fun bindViewDisposable(): Disposable {
        return subscribeToLocation().also { onViewCreatedCompositeDisposable.add(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        inflater.inflate(R.layout.fragment_reward_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets onCreateOptionsMenu add the share item.
        setHasOptionsMenu(true)
        onViewCreatedCompositeDisposable = CompositeDisposable()

        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!.apply {
            setColorSchemeResources(R.color.primary)
            setOnRefreshListener { bindViewDisposable() }
            // The spinner stays on from the first bind until onRefreshResult receives either a
            // success or an error.
            isRefreshing = true
        }
        mainContent = view.findViewById(R.id.main_content)!!
        rewardViewPager = view.findViewById(R.id.reward_view_pager)!!
        circlePageIndicator = view.findViewById(R.id.circle_page_indicator)!!
        rewardsTitle = view.findViewById(R.id.rewards_title)!!
        description = view.findViewById(R.id.description)!!
        viewRewardButton = view.findViewById(R.id.view_reward_button)!!
        pointsAccruedMessage = view.findViewById(R.id.points_accrued_message)!!
        expiration = view.findViewById(R.id.expiration)!!
        divider = view.findViewById(R.id.divider)!!
        scan = view.findViewById(R.id.scan)!!
        barcodeLayout = view.findViewById(R.id.barcode_layout)!!
        barcode = view.findViewById(R.id.barcode)!!
        barcodeNumber = view.findViewById(R.id.barcode_number)!!
        fakeBarcodeLayout = view.findViewById(R.id.fake_barcode_layout)!!
        fakeBarcodeImage = view.findViewById(R.id.fake_barcode_image)!!
        noBarcodeMessage = view.findViewById(R.id.no_barcode_message)!!
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            // With no item animator, replacing the adapter on each result does not animate rows.
            itemAnimator = null
            addItemDecoration(DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))
        }

        // Results of every request, whether from onStart or a refresh, land here. Tying this
        // subscription to the view composite keeps callbacks from touching views after
        // onDestroyView.
        onViewCreatedCompositeDisposable.add(catalogRewardRetainedFragment.rewardResults
            .subscribe(this::onRefreshResult))
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == R.id.share) {
            shareButtonPublishSubject.onNext(Unit)
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    private fun requestRewardAtLocation(location: Location) {
        // The intent must carry "rewardId". If it is absent, the !! throws before any request is
        // made.
        val rewardId = requireActivity().intent.stringExtra("rewardId")!!
        catalogRewardRetainedFragment.requestRewards(rewardId, location)
    }

    /**
     * A null error becomes UnknownError. LocationUnavailableException gets a dedicated dialog that
     * finishes the activity when dismissed, and yields an empty option so the generic handler is
     * skipped. Any other error goes to the activity's errorHandler, which also finishes the
     * activity on dismiss. If the fragment has no context, the location dialog is not shown.
     */
    private fun showLocationError(error: Throwable?) {
        val errorOption = Option.of(error ?: UnknownError()).orNull()
            ?.let { throwable ->
                if (throwable is LocationUnavailableException) {
                    context?.let { context ->
                        AlertDialog.Builder(context).run {
                            setMessage(R.string.unable_to_get_your_location)
                            setPositiveButton(R.string.ok, null)
                            setOnDismissListener { finishActivityOnDismiss(it) }
                            show()
                        }
                    }
                    Option.empty()
                } else {
                    Option.of(throwable)
                }
            } ?: Option.empty()

        val handleError = requireActivity().errorHandler(onDismiss = { requireActivity().finish() })
        errorOption.orNull()?.let { handleError(it) } ?: Option.empty()
    }

    private fun onRefreshResult(result: Either<Throwable, Pair<Location, CatalogRewardsResponse>>) {
        // Cleared before branching, so the spinner stops on failure as well as on success.
        swipeRefreshLayout.isRefreshing = false

        when (result) {
            is Either.Left -> {
                val errorOption = Option.of(result.value)
                // A failed load ends the screen: the handler's dismiss callback finishes the
                // activity.
                val handleError = requireActivity().errorHandler(onDismiss = { requireActivity().finish() })
                errorOption.orNull()?.let { handleError(it) } ?: Option.empty()
            }
            is Either.Right -> bindRewardDetails(result.value.second)
        }
    }

    private fun onShareResult(result: Either<Throwable, Pair<Location, CatalogRewardsResponse>>) {
        // Only a loaded reward can be shared
        if (result is Either.Right) {
            val rewardsData = result.value.second
            // The analytics event is logged only when the intent has a rewardId. The dialog is
            // shown either way.
            requireActivity().intent?.stringExtra("rewardId")?.also { rewardId ->
                AllPointRewardsApplication.instance
                    .firebaseAnalytics
                    .logEvent(FirebaseAnalytics.Event.SHARE, Bundle().apply {
                        putString(FirebaseAnalytics.Param.ITEM_ID, rewardId)
                        putString(FirebaseAnalytics.Param.CONTENT_TYPE, "catalog_reward")
                    })
            }

            val activity = requireActivity()
            // Picks the first media entry whose type is "image"; for example, media of [video,
            // image with url "a.png"] gives "a.png". The plain let passes a null URL to
            // ApiClient.imageUrl too, such as when there is no image entry.
            val shareUrl = rewardsData.media
                ?.firstOrNull { it?.type == "image" }
                ?.url
                .let(ApiClient::imageUrl)
            val description = rewardsData.description
            val quote = rewardsData.title

            ShareRewardDialog(
                activity,
                shareUrl,
                description,
                quote,
                2,
                callbackManager
            ).show()
        }
    }

    /**
     * Dismiss listener for the location error dialog. Leaving that dialog always closes the
     * activity.
     */
    private fun finishActivityOnDismiss(dialogInterface: DialogInterface) {
        requireActivity().finish()
    }

    /**
     * Logs the view to both analytics services, fills the texts, chooses between a real barcode, a
     * placeholder or no barcode area, rebuilds the detail list, rewires the view button and
     * finally reveals the content. It runs again for every successful result.
     */
    private fun bindRewardDetails(rewardsData: CatalogRewardsResponse) {
        MixpanelTracker.OfferViewed.track(mapOf(
            "Offer Type" to "Catalog Reward",
            "Offer ID" to rewardsData.id,
            "Offer Title" to rewardsData.title,
            "Offer Text" to rewardsData.description,
            "Points Accrued" to rewardsData.pointsAccrued?.toInt(),
            "Status" to rewardsData.status,
            "Expires" to rewardsData.expiration?.asDate()?.let { ApiClient.formatDate("yyyy-MM-dd", it) }
        ))

        AllPointRewardsApplication.instance
            .firebaseAnalytics
            .logEvent(FirebaseAnalytics.Event.VIEW_ITEM, Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_ID, rewardsData.id.toString())
                putString(FirebaseAnalytics.Param.ITEM_NAME, rewardsData.title)
                putString("item_description", rewardsData.description)
                putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "catalog_reward")
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "offer")
                // Analytics gets "0" when pointsAccrued is null.
                putString("score", rewardsData.pointsAccrued?.toString() ?: "0")
                putString("status", rewardsData.status)
                putString("end_date", rewardsData.expiration?.asDate()?.let { ApiClient.formatDate("yyyy-MM-dd", it) })
            })

        // Null media entries are dropped. When media itself is null, the pager keeps whatever
        // adapter it had before.
        rewardsData.media?.filterNotNull()?.toTypedArray()?.also { media ->
            rewardViewPager.adapter = RewardAdapter(this, media)
            // The dot indicator is attached only for two or more images; with one image, it gets
            // null.
            circlePageIndicator.setViewPager(if (media.size > 1) rewardViewPager else null)
        }

        rewardsTitle.text = rewardsData.title
        description.text = rewardsData.description
        pointsAccruedMessage.text = rewardsData.pointsAccruedMessage

        // Becomes "Ends " followed by the date in the "MMMM d, yyyy" pattern. It is null, leaving
        // the text empty, when expiration is missing or asDate returns null.
        expiration.text = rewardsData.expiration
            ?.asDate()
            ?.let { ApiClient.formatDate(requireContext(), "MMMM d, yyyy", it) }
            ?.let { "Ends $it" }

        // Three cases: no barcode item hides the whole barcode area, display == true draws the
        // real code, and anything else shows the placeholder with the availability message.
        if (rewardsData.barcodeItem != null) {
            divider.visibility = View.VISIBLE

            // A blank or null barcode description hides the "scan" caption instead of showing
            // empty text.
            if (rewardsData.barcodeItem!!.description.isNullOrBlank()) {
                scan.visibility = View.GONE
            } else {
                scan.text = rewardsData.barcodeItem!!.description
                scan.visibility = View.VISIBLE
            }

            if (rewardsData.barcodeItem!!.display == true) {
                val barcodeType = BarcodeType.fromString(rewardsData.barcodeItem!!.type)
                val value = rewardsData.barcodeItem!!.value
                if (barcodeType != null && value != null) {
                    // Used if drawing the real barcode fails. It swaps in the placeholder with an
                    // error message.
                    val errorCallback = {
                        noBarcodeMessage.text = getString(R.string.error_displaying_barcode)
                        showFakeBarcode()
                    }
                    // The real barcode layout is shown right away with the number beneath it. If
                    // the task reports an error, errorCallback later replaces it with the
                    // placeholder.
                    Barcode1DTask(barcode, Color.BLACK, barcodeType, value, onError = errorCallback).execute()
                    barcodeNumber.text = value
                    barcodeLayout.visibility = View.VISIBLE
                    fakeBarcodeLayout.visibility = View.GONE
                }
            } else {
                // Covers display being false or null. A missing availability message becomes an
                // empty string.
                noBarcodeMessage.text = rewardsData.barcodeItem!!.availabilityMessage.orEmpty()
                showFakeBarcode()
            }
        } else {
            divider.visibility = View.GONE
            scan.visibility = View.GONE
            barcodeLayout.visibility = View.GONE
            fakeBarcodeLayout.visibility = View.GONE
        }

        with(recyclerView) {
            setHasFixedSize(true)
            // Rows are always ordered as title, wallet button, then one row per non-null link. The
            // locations button is appended at the end only when isLocationsTest() is false.
            if (AppConfig.isLocationsTest()) {
                adapter = DetailAdapter(
                        requireActivity(),
                        ArrayList(
                            listOf(
                                listOf(requireActivity().catalogRewardTitle(rewardsData)),
                                listOf(requireActivity().catalogRewardWalletButton(rewardsData)),
                                rewardsData.links
                                    ?.toList()?.filterNotNull().orEmpty()
                                    .map { requireActivity().catalogRewardsLink(it) }
                            ).flatten()
                        )
                )
            } else {
                adapter = DetailAdapter(
                    requireActivity(),
                    ArrayList(
                        listOf(
                            listOf(requireActivity().catalogRewardTitle(rewardsData)),
                            listOf(requireActivity().catalogRewardWalletButton(rewardsData)),
                            rewardsData.links
                                ?.toList()?.filterNotNull().orEmpty()
                                .map { requireActivity().catalogRewardsLink(it) },
                            listOf(requireActivity().catalogRewardLocationsButton(rewardsData))
                        ).flatten()
                    )
                )
            }
        }

        with(viewRewardButton) {
            // Rebound on every bind, so the click always uses the latest rewardsData.
            setOnClickListener { view ->
                onViewRewardClicked(rewardsData, view)
            }
        }

        // The content stays hidden until the first successful bind, so errors never show a
        // half-filled screen.
        mainContent.visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.new_reward_detail_menu, menu)
    }

    /**
     * Called from onDestroyView, so the map starts empty for each new view.
     */
    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Draws a fixed placeholder barcode with no error callback and swaps it in for the real
     * barcode layout. Callers set noBarcodeMessage before calling it.
     */
    private fun showFakeBarcode() {
        Barcode1DTask(
            fakeBarcodeImage,
            Color.parseColor("#0D000000"),
            BarcodeType.EAN13,
            "0000000000000",
            onError = null).execute()
        barcodeLayout.visibility = View.GONE
        fakeBarcodeLayout.visibility = View.VISIBLE
    }

    private fun onViewRewardClicked(rewardsData: CatalogRewardsResponse, view: View) {
        // rewardItems being null counts as zero, so both null and empty lists lead to the "no
        // rewards" dialog.
        if ((rewardsData.rewardItems?.size ?: 0) > 0) {
            val rewardFragment = CatalogRewardFragment()
            // If the fragment is not attached to a manager, fragmentManager is null and the click
            // does nothing.
            fragmentManager?.run {
                beginTransaction().apply {
                    try {
                        // Entering fades the toolbar and background and slides the catalog pager
                        // in from the end. Returning slides the pager out and fades everything
                        // else. If building these throws, the error is logged and a plain fragment
                        // fade is used instead.
                        rewardFragment.enterTransition = TransitionSet()
                            .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                            .addTransition(Fade()
                                .addTarget(R.id.toolbar)
                                .addTarget(R.id.background))
                            .addTransition(Slide(Gravity.END)
                                .addTarget(R.id.catalog_pager))
                        rewardFragment.returnTransition = TransitionSet()
                            .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                            .addTransition(Slide(Gravity.END)
                                .addTarget(R.id.catalog_pager)
                                .apply {
                                    (this as Visibility).mode = Visibility.MODE_OUT
                                })
                            .addTransition(Fade()
                                .excludeTarget(R.id.catalog_pager, true))
                    } catch (e: Throwable) {
                        ApiClient.logError(e)
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    }
                    replace(R.id.drawer_layout, rewardFragment)
                    // The "carousel" name must match the one subscribeToLocation pops on start.
                    addToBackStack("carousel")
                    commit()
                }
            }
        } else {
            AlertDialog.Builder(requireActivity()).apply {
                setTitle(getString(R.string.no_rewards_available))
                setMessage(getString(R.string.please_check_again_later))
                setPositiveButton(getString(R.string.ok), null)
                show()
            }
        }
    }
}
