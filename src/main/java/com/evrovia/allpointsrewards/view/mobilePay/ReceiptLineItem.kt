package com.evrovia.allpointsrewards.view.mobilePay

/** One line of a receipt. */
data class ReceiptLineItem(val name: String, val price: Double, val currency: String?)
