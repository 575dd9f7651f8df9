/*
 * Callback for a pay type chosen on a station card; the pump number may be null.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import com.evrovia.allpointsrewards.model.PayTransactionType

interface PayTypeListener {
    fun onPayTypeSelected(stationItem: StationCardItem, payType: PayTransactionType, pumpNumber: Int?)
}
