/*
 * Reports a chosen pump, which may be null, and lets callers register a callback for it.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

interface PumpSelectionListener {
    fun onPumpSelected(pumpNumber: Int?)
    fun setPumpSelectedListener(pumpSelectionCallback: (Int?) -> Unit)
}
