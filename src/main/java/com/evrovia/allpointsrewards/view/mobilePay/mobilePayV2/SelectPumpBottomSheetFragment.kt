/*
 * Shows a bottom sheet with a grid of pump numbers and hands the tapped pump to the hosting
 * MobilePayActivity's callback. The show helper packs the pump list and the selected pump into the
 * fragment arguments, and onCreateDialog reads them back to build the sheet. It also makes the
 * sheet dismiss when dragged hidden, sets its peek height, and lays out a grid whose first item
 * fills a whole row. Adapter taps go through a PublishSubject that is debounced and moved to the
 * main thread before the callback runs and the sheet closes. The subscription is kept in a field
 * and disposed in onDestroy.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.os.Bundle
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.doublekwik.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Bottom sheet listing pump numbers in a grid. A tap reports the pump to MobilePayActivity's
 * pumpPickedCallback and then closes the sheet.
 */
class SelectPumpBottomSheetFragment : BottomSheetDialogFragment() {

    companion object {

        fun show(
            fragmentManager: FragmentManager,
            pumps: List<Int>,
            selectedPump: Int
        ) {
            val selectPumpBottomSheetFragment = SelectPumpBottomSheetFragment()
            // The keys "pumps" and "selectedPump" must match the ones onCreateDialog reads, or the
            // dialog shows an empty grid.
            selectPumpBottomSheetFragment.arguments =
                Bundle().also {
                    it.putIntArray("pumps", pumps.toIntArray())
                    it.putInt("selectedPump", selectedPump)
                }
            selectPumpBottomSheetFragment.show(
                fragmentManager,
                "SelectPumpBottomSheetMobilePayFragment"
            )
        }

    }

    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                // A sheet dragged fully down would otherwise leave the dialog open with nothing
                // visible.
                BottomSheetBehavior.STATE_HIDDEN -> dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {

        }

    }

    /**
     * Holds the tap subscription made in onCreateDialog; disposing it in onDestroy stops a pending
     * debounced tap from firing after the fragment is gone.
     */
    private var disposable: Disposable? = null

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        // Throws if the fragment is not attached to an activity when the dialog is built.
        val activity: FragmentActivity = activity!!
        val dialog: BottomSheetDialog = BottomSheetDialog(activity, theme)

        val view: View =
            View.inflate(activity, R.layout.fragment_mobile_pay_bottom_sheet_select_pump, null)
        dialog.setContentView(view)

        // Without the pumps the dialog shows the layout with an empty grid.
        val pumps: List<Int> = arguments?.getIntArray("pumps")?.toList() ?: return dialog
        // getInt gives 0 for a missing key, and the elvis operator only applies when arguments is
        // null.
        val selectedPump: Int = arguments?.getInt("selectedPump") ?: 0

        (view.parent as View).let {
            // The content view's parent is the sheet container; this cast throws if its layout
            // params are not CoordinatorLayout params.
            val layoutParams: CoordinatorLayout.LayoutParams = it.layoutParams as CoordinatorLayout.LayoutParams
            val behavior: CoordinatorLayout.Behavior<*>? = (layoutParams).behavior
            if (behavior is BottomSheetBehavior<*>) {
                behavior.addBottomSheetCallback(bottomSheetCallback)
                // 232 dp is converted to pixels for the current screen density before it is used
                // as the peek height.
                behavior.setPeekHeight(ApiClient.dpToPx(232f).toInt())
            }
        }

        val columnCount: Int = resources.getInteger(R.integer.mobile_pay_pump_selection_column_count)
        val pumpNumbersRecyclerView: RecyclerView = view.findViewById(R.id.pump_numbers)
        val gridLayoutManager = GridLayoutManager(activity, columnCount)
        gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With columnCount 4, position 0 spans all 4 columns and every other item spans 1,
                // so positions 1 to 4 share the second row.
                return if (position == 0) columnCount else 1
            }
        })
        pumpNumbersRecyclerView.setLayoutManager(gridLayoutManager)
        pumpNumbersRecyclerView.setHasFixedSize(true)
        val subject = PublishSubject.create<Int>()
        pumpNumbersRecyclerView.setAdapter(
            PumpNumberAdapter(pumps, selectedPump, {
                subject.onNext(it)
            })
        )

        // Only the last tap in a burst is kept, so taps on 3 and then 5 within 100 ms report only
        // 5. Debounce emits on a background scheduler, which is why observeOn moves the callback
        // and dismiss to the main thread.
        disposable = subject
            .debounce(100L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                (activity as? MobilePayActivity)?.pumpPickedCallback?.invoke(it)
                // The sheet closes only after the activity has received the pump.
                dismiss()
            })

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
