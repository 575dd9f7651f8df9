/*
 * Shows one station card in a pager: its title and address, a map around the station with a
 * marker, the transaction types it supports, a pump picker and a confirm button. The card comes in
 * through arguments from newInstance and is read in onCreate. onAttach binds two callbacks: the
 * pick-store fragment found by tag, and the host activity. Picking a type in
 * TransactionTypeAdapter runs a listener that records the type, shows or hides the pump control
 * and enables or greys the confirm button. Tapping that button reports the card, type and pump
 * number to the pick-store fragment.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.animateTextColor
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.fadeIn
import com.evrovia.doublekwik.R
import kotlinx.android.synthetic.main.fragment_mobile_pay_pager_store.*
import java.text.NumberFormat

class StoreCardFragment : Fragment() {

    /**
     * Set in onAttach to the fragment tagged PICK_STORE_ACTION; it receives the final selection
     * when the confirm button is tapped.
     */
    private lateinit var selectedStoreCardCallback: PayTypeListener
    /**
     * Set in onAttach to the host activity; showPumpPicker uses it to open the pump picker and get
     * the chosen number back.
     */
    private lateinit var selectPumpCallback: PumpSelectionListener

    private var storeCard: StationCardItem? = null
    /**
     * Last type picked in the list; while it is null, tapping the confirm button does nothing.
     */
    private var transactionType: PayTransactionType? = null
    /**
     * Pump chosen through the picker; while null, the confirm button stays disabled for a PUMP
     * transaction at an active store.
     */
    private var pumpNumber: Int? = null
    /**
     * Once initialized it is reused when the view is rebuilt on this same instance, so the
     * isSelected flags kept in its items carry over and are replayed in onViewCreated.
     */
    private lateinit var list: List<TransactionTypeItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the fragment was created without newInstance; onViewCreated then returns early
        // and binds nothing.
        storeCard = arguments?.getParcelable(STORE_CARD)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The target is looked up by tag in the activity's fragment manager, so that fragment must
        // already be added under PICK_STORE_ACTION when this one attaches.
        val pickStoreFragment = activity?.supportFragmentManager?.findFragmentByTag(
            MobilePayActivity.Companion.ActionName.PICK_STORE_ACTION.tag
        )
        // A missing fragment (null) also fails the cast to a non-null type and is rethrown here as
        // ClassCastException.
        try {
            selectedStoreCardCallback = pickStoreFragment as PayTypeListener
        } catch (e: Exception) {
            throw ClassCastException("$pickStoreFragment must implement PayTypeListener")
        }

        try {
            selectPumpCallback = activity as PumpSelectionListener
        } catch (e: Exception) {
            throw ClassCastException("${getActivity()} must implement PumpSelectionListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_mobile_pay_pager_store, container, false
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Local non-null copies shadow the fields for the lambdas below; without a card or an
        // attached context the view is left unbound.
        val storeCard = storeCard ?: return
        val context = context ?: return

        title.text = storeCard.title
        // The format string takes three arguments: the name, then both address lines.
        header.text =
            context.getString(
                R.string.string_end_line_string_end_line_string,
                storeCard.name,
                storeCard.addressLine1,
                storeCard.addressLine2
            )

        val mapFragment =
            childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map is delivered asynchronously, so settings, camera and marker are applied only
        // once the GoogleMap is ready.
        mapFragment.getMapAsync { googleMap ->
            googleMap.uiSettings.isZoomControlsEnabled = false
            googleMap.uiSettings.isMapToolbarEnabled = false
            googleMap.setOnMapClickListener { }
            // The camera targets latitude plus mapLatOffset at zoom 15, but the marker stays at
            // the true position, so the marker appears below the map centre; at 420 dpi the shift
            // is 0.0007 degrees.
            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        storeCard.latitude + mapLatOffset,
                        storeCard.longitude
                    ), 15f
                )
            )
            googleMap.addMarker(
                MarkerOptions().position(
                    LatLng(
                        storeCard.latitude,
                        storeCard.longitude
                    )
                )
            )
            // mapHolder fades in only after the map reports it has finished loading.
            googleMap.setOnMapLoadedCallback {
                mapHolder.fadeIn()
            }
        }

        // mapHolder.height is 0 before the first layout pass, so the scrim is sized here and the
        // listener then removes itself to run once; for example, a 900 px map gives a 300 px
        // schim.
        mapHolder.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    schim.layoutParams.height =
                        mapHolder.height / 3
                    schim.requestLayout()
                    mapHolder.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                }
            })

        transactionTypes.setHasFixedSize(true)
        // Runs on each tap in the type list, and on a rebuilt view for the item already selected.
        // A PUMP type at an active store needs a pump: the pump control fades in, and the button
        // is enabled only if a pump is known; otherwise it is greyed and the picker opens at once.
        // Any other type, or any type at an inactive store, hides the pump control and enables the
        // button.
        val transactionTypeSelectedListener: (PayTransactionType) -> Unit = { transactionType ->
            this.transactionType = transactionType
            if (storeCard.active && transactionType == PayTransactionType.PUMP) {
                // Fades in only from INVISIBLE, so repeated PUMP taps do not restart it; the view
                // becomes VISIBLE when the animation starts so the fade can be seen.
                if (pumpSelection.visibility == View.INVISIBLE) {
                    AlphaAnimation(0f, 1f).apply {
                        duration =
                            resources.getInteger(R.integer.mobile_pay_short_animation)
                                .toLong()
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation?) {}

                            override fun onAnimationEnd(animation: Animation?) {}

                            override fun onAnimationStart(animation: Animation?) {
                                pumpSelection.visibility = View.VISIBLE
                            }
                        })
                    }.also {
                        pumpSelection.startAnimation(it)
                    }
                }
                pumpNumber?.let {
                    selected.isEnabled = true
                    selected.animateTextColor(
                        R.color.primary,
                        R.integer.mobile_pay_short_animation
                    )
                } ?: kotlin.run {
                    selected.isEnabled = false
                    selected.animateTextColor(
                        R.color.black_37,
                        R.integer.mobile_pay_short_animation
                    )
                    showPumpPicker()
                }
            } else {
                // The view is set INVISIBLE only when the fade-out ends; doing it earlier would
                // cut the animation short.
                if (pumpSelection.visibility == View.VISIBLE) {
                    AlphaAnimation(1f, 0f).apply {
                        duration =
                            resources.getInteger(R.integer.mobile_pay_short_animation)
                                .toLong()
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation?) {}

                            override fun onAnimationEnd(animation: Animation?) {
                                pumpSelection.visibility =
                                    View.INVISIBLE
                            }

                            override fun onAnimationStart(animation: Animation?) {}
                        })
                    }.also {
                        pumpSelection.startAnimation(it)
                    }
                }
                selected.isEnabled = true
                selected.animateTextColor(
                    R.color.primary,
                    R.integer.mobile_pay_short_animation
                )
            }
        }

        // On a rebuilt view the earlier selection is replayed so the pump control and button
        // regain their state; on first creation every supported type starts unselected.
        if (this::list.isInitialized) {
            list.find { it.isSelected }?.let { selectedTransactionItem ->
                transactionTypeSelectedListener(selectedTransactionItem.transactionType)
            }
        } else {
            list = storeCard.supportedTransactionTypes.map {
                TransactionTypeItem(it, false)
            }
        }

        // The adapter gets this same list and writes selection flags into its items, which is what
        // the replay above reads.
        transactionTypes.adapter =
            TransactionTypeAdapter(list, transactionTypeSelectedListener)

        // Reopens the picker, passing the current pump number so the picker can start from it.
        pumpSelection.setOnClickListener { showPumpPicker() }
        // Reports only after a type is chosen; pumpNumber may still be null for types that need no
        // pump.
        selected.setOnClickListener {
            transactionType?.let { transactionType ->
                selectedStoreCardCallback.onPayTypeSelected(
                    storeCard,
                    transactionType,
                    pumpNumber
                )
            }
        }

        // Restores the pump label when the view is rebuilt after a pump was already chosen.
        pumpNumber?.let {
            pumpSelection.text =
                getString(R.string.pump_no_value, it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @SuppressLint("SetTextI18n")
    private fun showPumpPicker() {
        selectPumpCallback.setPumpSelectedListener {
            pumpNumber = it
            pumpSelection.text =
                getString(R.string.pump_number, NumberFormat.getInstance().format(it))
            selected.isEnabled = true
            selected.animateTextColor(
                R.color.primary,
                R.integer.mobile_pay_short_animation
            )
        }
        selectPumpCallback.onPumpSelected(pumpNumber)
    }

    companion object {
        /**
         * Bundle key for the card; newInstance writes it and onCreate reads it.
         */
        private const val STORE_CARD = "storeCard"

        /**
         * Computed once per process from the application's screen density in dpi:
         * 0..480 gives 0.0007 degrees, anything larger 0.001.
         */
        private val mapLatOffset = AllPointRewardsApplication.instance
            .resources.displayMetrics.densityDpi.let {
                when (it) {
                    in 0..480 -> {
                        0.0007
                    }
                    else -> {
                        0.001
                    }
                }
            }

        /**
         * The card travels in arguments, so the framework restores it along with the fragment
         * after recreation.
         */
        fun newInstance(store: StationCardItem): StoreCardFragment {
            return StoreCardFragment()
                .apply {
                    arguments = Bundle().apply { putParcelable(STORE_CARD, store) }
                }
        }
    }
}
