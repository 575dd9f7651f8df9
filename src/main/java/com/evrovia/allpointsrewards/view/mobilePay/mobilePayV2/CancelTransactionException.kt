package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

/** The processor refused to cancel the pump transaction; [message] is its reason. */
class CancelTransactionException(message: String?) : Throwable(message)
