package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

/**
 * Throwable whose message is never null.
 */
class MobilePayException(
    message: String,
    val callback: TitledCallback?
) : Throwable(message) {
    /**
     * The constructor only accepts a non-null String, so this `!!` cannot fail.
     */
    override val message: String
        get() = super.message!!
}
