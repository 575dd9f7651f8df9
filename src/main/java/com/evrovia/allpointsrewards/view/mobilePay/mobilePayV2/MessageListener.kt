/*
 * Supplies the action that MessageFragment runs when its button is clicked.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

interface MessageListener {
    fun  getCallback(): () -> Unit
}
