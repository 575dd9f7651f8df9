/*
 * Receipt screen navigation events; a back press is the only one.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.receipts

enum class ReceiptNavEvent {
    OnBackPressed
}
