/*
 * An (Int) -> Unit function that ignores its argument and does nothing.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

private object IntNoOpConsumer: (Int) -> Unit {
    override fun invoke(value: Int) {
    }
}
