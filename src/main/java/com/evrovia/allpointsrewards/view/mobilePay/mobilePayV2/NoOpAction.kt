/*
 * A no-argument function value whose call has no effect.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

private object NoOpAction: () -> Unit {
    override fun invoke() {
    }
}
