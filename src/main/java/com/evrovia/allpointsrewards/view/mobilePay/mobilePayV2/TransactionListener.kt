package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.allpointsrewards.model.Store

interface TransactionListener {
    /**
     * Reports the chosen store and transaction type; pumpNumber may be null.
     */
    fun onTransactionSelected(store: Store, transactionType: PayTransactionType, pumpNumber: Int?)
}
