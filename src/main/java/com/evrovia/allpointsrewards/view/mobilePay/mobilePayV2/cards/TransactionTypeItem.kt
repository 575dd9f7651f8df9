/*
 * Pairs a payment transaction type with a mutable selection flag; its toString labels the pair as
 * Item(...).
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import com.evrovia.allpointsrewards.model.PayTransactionType

data class TransactionTypeItem(val transactionType: PayTransactionType, var isSelected: Boolean) {
    override fun toString(): String = "Item(transactionType=$transactionType, isSelected=$isSelected)"
}
