/*
 * Host contract for receiving the email, the entered PIN and a cancel flag.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

interface LoginListener {
    fun onPinComplete(email: String, pin: String, isCanceled: Boolean)
}
