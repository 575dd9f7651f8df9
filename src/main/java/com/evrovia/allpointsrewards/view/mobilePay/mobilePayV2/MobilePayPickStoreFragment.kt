/*
 * Shows a pager of station cards, one per store passed in the fragment arguments, and passes the
 * pay type the user picks back to the host activity. onCreate reads the stores and the zipline key
 * from the arguments. onViewCreated maps each store to a StationCardItem and hands the cards to
 * setUpCardPager with childFragmentManager and that key. When onPayTypeSelected fires, the card's
 * id is matched back to a store, which goes to the TransactionListener with the pay type and pump
 * number. Both listeners come from the host activity at attach time.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.allpointsrewards.model.Pos
import com.evrovia.allpointsrewards.model.Store
import com.evrovia.allpointsrewards.model.posOf
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.setUpCardPager
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.PayTypeListener
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.PumpSelectionListener
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards.StationCardItem
import com.evrovia.doublekwik.R

class MobilePayPickStoreFragment : Fragment(), PayTypeListener {

    private lateinit var pickStoreCallback: TransactionListener
    private lateinit var pickPumpCallback: PumpSelectionListener
    private lateinit var ziplineKey: String
    /**
     * Stays null until onCreate runs, and stays null if no "stores" array was passed; then the
     * pager gets no cards and onPayTypeSelected returns early.
     */
    private var stores: List<Store>? = null

    companion object {
        /**
         * The bundle is attached unchanged; onCreate looks for a Parcelable array under "stores"
         * and a string under "ziplineKey".
         */
        fun newInstance(args: Bundle?): MobilePayPickStoreFragment {
            val fragment = MobilePayPickStoreFragment()
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * The host activity must implement both TransactionListener and PumpSelectionListener, or attaching
     * fails with a ClassCastException naming the missing one.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            pickStoreCallback = activity as TransactionListener
        } catch (e: Exception) {
            throw ClassCastException("$activity must implement TransactionListener")
        }
        try {
            pickPumpCallback = activity as PumpSelectionListener
        } catch (e: Exception) {
            throw ClassCastException("$activity must implement PumpSelectionListener")
        }
    }

    override fun onDetach() {
        // Puts an empty lambda on the activity's pump-selected listener before the fragment
        // detaches.
        pickPumpCallback.setPumpSelectedListener {}
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // filterIsInstance keeps only the Store elements, in their original order, and drops any
        // other Parcelable in the array.
        stores = arguments?.getParcelableArray("stores")?.filterIsInstance<Store>()
        // ziplineKey is lateinit, so a fallback is assigned even when the argument is missing;
        // otherwise onViewCreated would throw when it reads the key.
        ziplineKey = arguments?.getString("ziplineKey") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_mobile_pay_pick_store, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val stationCards = stores
            ?.map {
                // Each card's id is the store's storeID, which onPayTypeSelected uses to find the
                // store again. addressLine2 reads as "city, state zip". A card is active only when
                // posOf(store) is Pos.COMMANDER.
                StationCardItem(
                    title = getString(R.string.confirm_location),
                    id = it.storeID,
                    name = it.storeName,
                    addressLine1 = it.street,
                    addressLine2 = "${it.city}, ${it.state} ${it.zip}",
                    latitude = it.latitude,
                    longitude = it.longitude,
                    active = posOf(it)  == Pos.COMMANDER,
                    supportedTransactionTypes = it.supportedTransactionTypes)
            }
            ?: emptyList()
        // The same zipline key read in onCreate is passed through to the pager setup with the
        // built cards.
        setUpCardPager(view.findViewById<ViewPager>(R.id.pager), childFragmentManager, stationCards, ziplineKey)
    }

    override fun onPayTypeSelected(stationItem: StationCardItem, payType: PayTransactionType, pumpNumber: Int?) {
        // Takes the first store whose storeID equals the card id, so the earlier store wins if ids
        // repeat. If nothing matches or stores is null, the selection is dropped and no callback
        // is made.
        val store = stores?.firstOrNull { it.storeID == stationItem.id } ?: return
        pickStoreCallback.onTransactionSelected(store, payType, pumpNumber)
    }
}
