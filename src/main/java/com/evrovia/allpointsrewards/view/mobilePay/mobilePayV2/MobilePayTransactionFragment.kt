/*
 * Shows the payment step of a mobile pay transaction as a pager of cards, built from the
 * transaction passed in the fragment arguments. onCreate reads the transaction and the zipline
 * key, and onViewCreated picks the cards by the transaction's concrete type and hands them to
 * setUpCardPager. For the two pump types it also starts a deals lookup: resolve a location, find
 * at most one nearby place, fetch its pay-at-pump deals and add them as deal cards on the main
 * thread. onDestroy cancels that lookup, turns barcode display off and puts the toolbar's back
 * arrow back.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import app.core.common.functional.collections.NonEmptyList
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.orNull
import shared.mobile.core.util.optional.toOption
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.requestLocation
import lib.common.core.ui.text.font.FontStyle as Font
import lib.common.core.ui.text.font.FontHelper
import shared.common.lib.android.location.toMeters

import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.core.config.nearbyDistance
import com.evrovia.allpointsrewards.model.CancelCardTransaction
import com.evrovia.allpointsrewards.model.LatLng
import com.evrovia.allpointsrewards.model.StorePump
import com.evrovia.allpointsrewards.model.v2Service.Deal
import com.evrovia.allpointsrewards.model.v2Service.DealCategory
import com.evrovia.allpointsrewards.model.v2Service.Place
import com.evrovia.allpointsrewards.model.v2Service.V2Service
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.allpointsrewards.view.connectivity.fragmentConnectivityTransformer
import com.evrovia.allpointsrewards.view.disableBarcodeDisplay
import com.evrovia.allpointsrewards.view.enableBarcodeDisplay
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.BarcodeCard
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.CancelCardItem
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.Card
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.CardPagerAdapter
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.setUpCardPager
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.DealCard
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.TokenCard
import com.evrovia.doublekwik.R

import androidx.core.view.ViewCompat

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * A [Fragment] that shows the cards of a mobile pay transaction in a pager.
 */
class MobilePayTransactionFragment : Fragment() {

	/**
	 * Null when the arguments hold no "transaction" parcelable; onViewCreated then builds no pager
	 * at all.
	 */
	private var transaction: MobilePayRequest? = null
	/**
	 * Set in onCreate, which runs before onViewCreated, so every pager built here gets it; a
	 * missing argument turns into an empty string rather than leaving the lateinit unset.
	 */
	private lateinit var ziplineKey: String

	/**
	 * Holds the one deals lookup in flight, so a new lookup or onDestroy can dispose it.
	 */
	private var dealsSubscription: Disposable? = null

	/**
	 * Created on first use, which only happens when a pump transaction starts the deals lookup.
	 */
	private val v2Service by lazy {
		AllPointRewardsApplication.instance.retrofit.create(V2Service::class.java)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Without this flag onCreateOptionsMenu is never called and no Done button appears.
		setHasOptionsMenu(true)
		return inflater.inflate(R.layout.fragment_transaction_mobile_pay, container, false)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		transaction = arguments?.getParcelable("transaction")

		(activity as? MobilePayActivity)?.toolbar?.setNavigationIcon(null)
		ziplineKey = arguments?.getString("ziplineKey").orEmpty()
	}

	/**
	 * Click handler for the Done button; the view argument is ignored and the activity's back
	 * handling closes the screen.
	 */
	private fun handleBackClick(v: View) {
		activity?.onBackPressed()
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.mobile_pay_transaction_menu, menu)

		// If the action view is not a Button, the safe cast skips all styling and no click
		// listener is attached.
		val doneActionView = menu.findItem(R.id.action_done).actionView
		(doneActionView as? Button)?.apply {
			text = context.getString(R.string.done)
			isAllCaps = true
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
			setTextColor(ContextCompat.getColor(context, R.color.white))
			setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
			// Resolves the theme's selectable item background so the button keeps its pressed
			// feedback over the transparent fill; the typed array is recycled right after its
			// single entry is read.
			val outValue = context.obtainStyledAttributes(intArrayOf(androidx.appcompat.R.attr.selectableItemBackground))
			setBackgroundResource(outValue.getResourceId(0, 0))
			outValue.recycle()
			ViewCompat.setElevation(this, 0f)
			FontHelper.applyFont(this, Font.MONTSERRAT_BOLD)
			setOnClickListener(::handleBackClick)
		}

		super.onCreateOptionsMenu(menu, inflater)
	}

	override fun onDestroy() {
		super.onDestroy()
		// Undoes enableBarcodeDisplay from onViewCreated; this runs for every transaction type,
		// including those that never turned it on.
		requireActivity().window.disableBarcodeDisplay()
		(activity as? MobilePayActivity)?.toolbar
				?.setNavigationIcon(ApiClient.tintedDrawable(R.drawable.ic_arrow_back, R.color.white))
		// Stops a pending deals lookup so its result cannot reach a fragment that has been
		// destroyed.
		dealsSubscription?.dispose()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Each branch builds a fixed card list for its type. The barcode branches return early,
		// showing no pager, when the barcode type string does not map to a BarcodeType.
		when (val transaction = transaction) {
			is MobilePayData -> {
				val cardType = BarcodeType.fromString(transaction.mobileId.barcode?.type)
						?: return
				// Reached only after the barcode type resolved, so barcode display is enabled only
				// when a barcode card will be shown.
				requireActivity().window.enableBarcodeDisplay()

				// Two cards in scan order: the loyalty barcode first, then the payment QR code; a
				// missing barcode value becomes an empty string.
				val items = listOf(
						BarcodeCard(
								getString(R.string.pay_in_the_store),
								getString(R.string.one_scan_for_loyalty),
								transaction.mobileId.barcode?.value ?: "",
								transaction.mobileId.barcode?.humanReadableValue,
								cardType
						),
						BarcodeCard(
								getString(R.string.pay_in_the_store),
								getString(R.string.two_scan_for_payment),
								transaction.ziplineCard.number ?: "",
								null,
								BarcodeType.QR
						)
				)
				createPagerAdapter(items)
			}
			is PseudoCardMobilePayRequest -> {
				val cardType = BarcodeType.fromString(transaction.mobileId.barcode?.type)
						?: return
				requireActivity().window.enableBarcodeDisplay()

				// Same layout as the branch above, except that the payment QR code carries the
				// pseudo card number and has no readable text.
				val items = listOf(
						BarcodeCard(
								getString(R.string.pay_in_the_store),
								getString(R.string.one_scan_for_loyalty),
								transaction.mobileId.barcode?.value ?: "",
								transaction.mobileId.barcode?.humanReadableValue,
								cardType
						),
						BarcodeCard(
								getString(R.string.pay_in_the_store),
								getString(R.string.two_scan_for_payment),
								transaction.pseudoCardNumber.cardNumber,
								null,
								BarcodeType.QR
						)
				)
				createPagerAdapter(items)
			}
			is PumpCodeMobilePayRequest -> {
				// One token card showing the second value of the authorization pair; barcode
				// display is not enabled for this type.
				val items = listOf(TokenCard(
						getString(R.string.pay_at_the_pump),
						getString(R.string.enter_code_at_the_pump),
						transaction.authorization.second
				))
				// The adapter returned here is the one the deals are added to, so the deal cards
				// come after the token card.
				createPagerAdapter(items)
						.also { subscribeToDeals(it, transaction.store.latitude, transaction.store.longitude) }
			}
			is MobilePayAuthRequest -> {
				val cardType = BarcodeType.fromString(transaction.mobileId.barcode?.type)
						?: return
				requireActivity().window.enableBarcodeDisplay()

				// Here the authorization's second value is both the content of the QR code and its
				// readable text.
				val items = listOf(
						BarcodeCard(
								getString(R.string.pay_in_the_store),
								getString(R.string.one_scan_for_loyalty),
								transaction.mobileId.barcode?.value ?: "",
								transaction.mobileId.barcode?.humanReadableValue,
								cardType
						),
						BarcodeCard(
								getString(R.string.pay_in_the_store),
								getString(R.string.two_scan_for_payment),
								transaction.authorization.second,
								transaction.authorization.second,
								BarcodeType.QR
						)
				)
				createPagerAdapter(items)
			}
			is IndexedMobilePayRequest -> {
				// The cancel card carries a CancelCardTransaction built from both authorization
				// values, the pump number and the store's id, code and merchant id.
				val items = listOf(CancelCardItem(
						getString(R.string.pay_at_the_pump),
						getString(R.string.pump_is_end_line_authorized),
						transaction.pumpNumber,
						CancelCardTransaction(
								transaction.authorization.first,
								transaction.authorization.second,
								StorePump(transaction.pumpNumber, transaction.store.storeID, transaction.store.storeCode),
								transaction.store.merchantID
						)
				))
				createPagerAdapter(items)
						.also { subscribeToDeals(it, transaction.store.latitude, transaction.store.longitude) }
			}
			// With no transaction the view stays empty and no lookup starts.
			null -> {}
		}
	}

	private fun createPagerAdapter(cards: List<Card>): CardPagerAdapter {
		// The layout must contain R.id.pager, because a null lookup result fails this cast.
		val cardPager = findCachedView(R.id.pager) as ViewPager
		return setUpCardPager(
			cardPager,
			childFragmentManager,
			cards,
			ziplineKey
		)
	}

	/**
	 * Used only by the two pump branches. Any error is only logged, and the pager keeps its
	 * original cards.
	 */
	private fun subscribeToDeals(pagerAdapter: CardPagerAdapter, latitude: Double, longitude: Double) {
		// A request left from an earlier view would still add cards to that view's pager.
		dealsSubscription?.dispose()
		dealsSubscription = resolveLocation(latitude, longitude)
				.flatMap(::fetchDealsForLocation)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
					{ deals -> addDealsToAdapter(pagerAdapter, deals) },
					::handleError
				)
	}

	private fun handleError(error: Throwable) {
		ApiClient.logError(error)
	}

	// Uses the store's coordinates when they are valid, otherwise the device location.
	private fun resolveLocation(latitude: Double, longitude: Double): Single<Option<Location>> =
		if (latitude in -90.0..90.0 && latitude != 0.0 && longitude in -180.0..180.0 && longitude != 0.0) {
			// Reached only when both store coordinates are in range and nonzero. For example,
			// (45.5, 0.0) skips this path and asks the activity for the device location instead,
			// which requires the activity to be LocationAware.
			Single.just(Location("Acmepay").apply {
				this.latitude = latitude
				this.longitude = longitude
			}.toOption())
		} else {
			(requireActivity() as LocationAware).requestLocation().toSingle()
		}

	/**
	 * An empty Option, meaning no location, gives an empty deal list instead of an error, so no
	 * cards are added. Only the pay-at-pump category is requested.
	 */
	private fun fetchDealsForLocation(location: Option<Location>): Single<List<Deal>> =
		location.orNull()?.let { fetchDealsNearby(it, NonEmptyList.of(DealCategory.PAYATPUMP)) }
				?: Single.just(emptyList())

	private fun fetchDealsNearby(location: Location, categories: NonEmptyList<DealCategory>): Single<List<Deal>> =
		fetchNearbyPlaces(location)
				.flatMap { places: List<Place> -> fetchDealsForPlaces(categories, places) }

	/**
	 * Only the first place is used, which matches limit = 1 in fetchNearbyPlaces; with no places
	 * the result is an empty list.
	 */
	private fun fetchDealsForPlaces(categories: NonEmptyList<DealCategory>, places: List<Place>): Single<List<Deal>> =
		places.firstOrNull()?.let { fetchDealsForPlace(it, categories) }
				?: Single.just(emptyList())

	/**
	 * The search radius is the configured nearby distance in meters plus the location's accuracy;
	 * for example, 500 m plus 30 m accuracy gives 530 m. The retailer string resource must parse
	 * as an Int.
	 */
	private fun fetchNearbyPlaces(location: Location) =
			v2Service.getPlaces(
					retailer = getString(R.string.app_retailer_value).toInt(),
					latLng = LatLng(latitude = location.latitude, longitude = location.longitude),
					distance = AppConfig.nearbyDistance().toMeters() + location.accuracy,
					limit = 1
			).compose(fragmentConnectivityTransformer())

	private fun fetchDealsForPlace(place: Place, categories: NonEmptyList<DealCategory>) =
			v2Service.getDeals(
					retailer = getString(R.string.app_retailer_value).toInt(),
					placeId = place.id.toString(),
					dealCategories = categories
			).compose(fragmentConnectivityTransformer())

	/**
	 * Each deal becomes one card titled with the pump deals string. An empty list still reaches
	 * updateCards.
	 */
	private fun addDealsToAdapter(pagerAdapter: CardPagerAdapter, deals: List<Deal>) {
		val dealCards = deals.map { DealCard(getString(R.string.pump_deals), it) }
		pagerAdapter.updateCards(dealCards)
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Dropping cached views here keeps a recreated view from being served views from the old
		// hierarchy.
		clearViewCache()
	}

	private val viewCache: MutableMap<Int, View> = LinkedHashMap()

	/**
	 * The first lookup searches the current view and caches a hit; a miss is not cached, so it is
	 * tried again next time. Before a view exists, only cached entries are returned.
	 */
	fun findCachedView(viewId: Int): View? =
			viewCache[viewId] ?: view?.findViewById<View>(viewId)?.also { viewCache[viewId] = it }

	fun clearViewCache() {
		viewCache.clear()
	}

	companion object {
		/**
		 * The bundle becomes the arguments as they are; onCreate reads the "transaction" and
		 * "ziplineKey" keys from it.
		 */
		fun newInstance(bundle: Bundle?): MobilePayTransactionFragment =
			MobilePayTransactionFragment().apply { arguments = bundle }
	}

}
