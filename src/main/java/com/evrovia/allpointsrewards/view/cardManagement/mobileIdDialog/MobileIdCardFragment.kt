/*
 * Shows the user's mobile ID card, with its image, description, drawn barcode and readable number,
 * plus a notice when places near the device do not support mobile ID. The card comes from the
 * fragment arguments if present; otherwise the stored card is shown first and then refreshed from
 * the server, with each server card saved to the database. That card stream is joined with an
 * availability stream, and each latest pair is rendered on the main thread. The joined
 * subscription is created in onViewCreated and disposed in onDestroyView.
 */
package com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelTracker
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.model.database.cards
import com.evrovia.allpointsrewards.model.LatLng
import com.evrovia.allpointsrewards.model.v2Service.Place
import com.evrovia.allpointsrewards.model.v2Service.PlaceStatus
import com.evrovia.allpointsrewards.model.v2Service.V2Service
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.Barcode1DTask
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R
import shared.mobile.core.ui.errorHandler
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.orNull
import shared.common.core.data.errors.UnknownError
import shared.common.lib.android.location.toMeters
import shared.common.lib.android.location.observeLocation
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

class MobileIdCardFragment : Fragment() {

    private lateinit var progressBarLayout: FrameLayout
    private lateinit var media: ImageView
    private lateinit var barcode: ImageView
    private lateinit var title: TextView
    private lateinit var mobileIdUnavailable: TextView
    private lateinit var humanReadableBarcode: TextView

    /**
     * Holds the joined card and availability stream so onDestroyView can dispose it and stop
     * renders into a destroyed view.
     */
    private var subscription: Disposable? = null

    /**
     * Used only for the nearby place lookups in observeMobileIdAvailable; created once per
     * fragment instance.
     */
    private val v2Service: V2Service = AllPointRewardsApplication.instance
        .retrofit.create(V2Service::class.java)

    // Stores each card in the database and passes it on, even when storing fails
    private val saveCardTransformer = ObservableTransformer<CardData, CardData> { observable ->
        observable.onErrorResumeNext(Observable.empty<CardData>())
            .flatMap { card ->
                AllPointRewardsApplication.instance.database.cards().saveCard(card)
                    .map { card }
                    .onErrorReturnItem(card)
                    .toObservable()
            }
    }

    // Intent handed over to the host activity for forwarding, if any
    private val forwardedIntent: Intent?
        get() = requireActivity().intent?.extras?.get(Intent.EXTRA_INTENT) as? Intent

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_mobile_id_card_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBarLayout = view.findViewById<FrameLayout>(R.id.progress_bar_layout)!!
        media = view.findViewById<ImageView>(R.id.media)!!
        barcode = view.findViewById<ImageView>(R.id.barcode)!!
        title = view.findViewById<TextView>(R.id.title)!!
        mobileIdUnavailable = view.findViewById<TextView>(R.id.mobile_id_unavailable)!!
        humanReadableBarcode = view.findViewById<TextView>(R.id.human_readable_barcode)!!

        // The key must match the one newInstance writes.
        val card = arguments?.getParcelable<CardData>("cardData")
        val cardObservable = if (card != null) Observable.just(card) else loadCardsObservable()
        // combineLatest emits only after both sources have emitted once, and availability emits
        // true at once, so the first render waits only for the card. Later cards or availability
        // values re-render with the latest value from the other source. If the card stream ends
        // without emitting, the joined stream completes with nothing rendered.
        subscription = Observable.combineLatest(
            cardObservable,
            observeMobileIdAvailable(),
            BiFunction { cardData: CardData, isAvailable: Boolean -> Pair(cardData, isAvailable) }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                progressBarLayout.visibility = View.VISIBLE
            }
            .doOnEach {
                // doOnEach also runs on error and completion, so the spinner is hidden after the
                // first pair or when the stream ends empty.
                progressBarLayout.visibility = View.GONE
            }
            .subscribe { (data, isAvailable) ->
                renderCard(data, isAvailable)
            }
    }

    /**
     * Maps the database Maybe to an Option so that an empty or failed read both become none, which
     * selects the server-only branch below.
     */
    private fun loadCardsObservable(): Observable<CardData> =
        fromDatabase()
            .map { Option.of(it) }
            .defaultIfEmpty(Option.none())
            .onErrorReturnItem(Option.none())
            .flatMapObservable { optionCardData: Option<CardData> ->
                val card = optionCardData.orNull()
                // With no stored card, the server result is the only source, so a failure goes to
                // the error handler. saveCardTransformer then turns that failure into an empty
                // stream.
                if (card == null) {
                    fetchCardsFromServer()
                        .compose((requireActivity() as ConnectivityHost).connectivityTransformer())
                        .doOnError { error ->
                            val errorResult = Option.of(error ?: UnknownError())
                            val handler = requireActivity().errorHandler {
                                // Inside the handler callback: if the activity is a MobileIdHost
                                // and popMobileIdFragmentFor returns false, any forwarded intent
                                // is started and the activity finishes.
                                val activity = requireActivity()
                                if (activity is MobileIdHost &&
                                    !activity.popMobileIdFragmentFor(activity as AppCompatActivity)
                                ) {
                                    forwardedIntent?.let { startActivity(it) }
                                    activity.finish()
                                }
                            }
                            // Passes the failure, or an UnknownError when it is null, to the
                            // handler built above.
                            errorResult.orNull()?.let(handler) ?: Option.none<Throwable>()
                        }
                        .toObservable()
                        .compose(saveCardTransformer)
                } else {
                    // Show the stored card first, then refresh it from the server
                    Observable.concat(
                        Observable.just(card),
                        fetchCardsFromServer().toObservable().compose(saveCardTransformer)
                    )
                }
            }
            .onErrorResumeNext(Observable.empty<CardData>())

    // Starts as available, then follows what the nearby places support
    private fun observeMobileIdAvailable(): Observable<Boolean> =
        Observable.concat(
            Observable.just(true),
            requireContext()
                .observeLocation()
                .flatMap { location ->
                    v2Service.getPlaces(
                        retailerId = getString(R.string.app_retailer_value).toInt(),
                        center = LatLng(location.latitude, location.longitude),
                        radius = 0.25.toMeters() + location.accuracy,
                        status = PlaceStatus.Active
                    )
                        .subscribeOn(Schedulers.io())
                }
                .flatMapMaybe { places: List<Place> ->
                    if (places.isEmpty()) {
                        // No places nearby emits nothing, so the last availability value stays in
                        // effect.
                        Maybe.empty<Boolean>()
                    } else {
                        // Only an explicit false counts as unsupported, so a null flag counts as
                        // supported. For example [null, false] gives true and [false, false] gives
                        // false.
                        Maybe.just(places.any { it.supportsMobileId != false })
                    }
                }
                .toObservable()
                .onErrorResumeNext(Observable.empty<Boolean>())
        )

    private fun renderCard(data: CardData, isMobileIdAvailable: Boolean) {
        // Guards against an emission arriving after the fragment has lost its context.
        if (isDetached || context == null) return
        // With a blank or null mediaUrl no load starts and the image view keeps its current
        // content.
        if (!data.mediaUrl.isNullOrBlank()) {
            GlideApp.with(this)
                .load(ApiClient.imageUrl(data.mediaUrl))
                .centerCrop()
                .into(media)
        }
        title.text = data.description
        // INVISIBLE keeps the notice's layout space, so the layout does not shift when
        // availability changes.
        mobileIdUnavailable.visibility =
            when {
                isMobileIdAvailable -> View.INVISIBLE
                else -> View.VISIBLE
            }
        // A barcode is drawn only when BarcodeType.fromString recognises the type and a value is
        // present; otherwise the barcode view is left untouched.
        val barcodeType = BarcodeType.fromString(data.barcode?.type)
        val barcodeValue = data.barcode?.value
        if (barcodeType != null && barcodeValue != null) {
            // The last lambda hides the barcode view when the task invokes it.
            Barcode1DTask(
                barcode, Color.BLACK, barcodeType, barcodeValue
            ) {
                barcode.visibility = View.GONE
            }.execute()
        }
        humanReadableBarcode.text = data.barcode?.humanReadableValue
        // Runs on every render, including re-renders caused only by availability changes, and
        // sends a null number when there is none.
        MixpanelTracker.MobileIdViewed.track(
            mapOf(
                "Barcode Number" to (data.barcode?.humanReadableValue)
            )
        )
        // The Firebase event is logged only when a readable number exists.
        if (data.barcode?.humanReadableValue != null) {
            AllPointRewardsApplication.instance.firebaseAnalytics.run {
                logEvent(
                    FirebaseAnalytics.Event.SELECT_CONTENT,
                    Bundle().apply {
                        putString(
                            FirebaseAnalytics.Param.CONTENT_TYPE,
                            "mobile_id"
                        )
                    }
                )
            }
        }
    }

    /**
     * Reads the stored card on the io scheduler.
     */
    private fun fromDatabase(): Maybe<CardData> =
        AllPointRewardsApplication.instance.database.cards().getCard()
            .subscribeOn(Schedulers.io())

    /**
     * Requests MOBILE_ID cards and keeps the first one whose cardType matches case-insensitively,
     * skipping null entries. If none matches, it fails with MobileIdNotFoundException.
     */
    private fun fetchCardsFromServer(): Single<CardData> =
        AllPointRewardsApplication.instance
            .retrofit.create(CardsService::class.java)
            .getCards("MOBILE_ID")
            .flatMap { cardsData ->
                cardsData.firstOrNull { card ->
                    card?.cardType?.equals("MOBILE_ID", true) ?: false
                }?.let { Single.just(it) } ?: Single.error<CardData>(MobileIdNotFoundException)
            }

    override fun onDestroyView() {
        super.onDestroyView()
        subscription?.dispose()
    }

    companion object {
        /**
         * With null data no arguments are set, so the fragment falls back to the database and
         * server.
         */
        fun newInstance(data: CardData?): MobileIdCardFragment {
            return MobileIdCardFragment().apply {
                if (data != null) {
                    arguments = Bundle().apply { putParcelable("cardData", data) }
                }
            }
        }
    }
}
