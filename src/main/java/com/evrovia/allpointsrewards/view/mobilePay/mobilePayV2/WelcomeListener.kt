package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

/**
 * MobilePayWelcomeFragment casts its host activity to this interface in onAttach, so the host
 * activity must implement it.
 */
interface WelcomeListener {
    /**
     * Called when the user clicks the "Pay" button in the Welcome screen.
     */
    fun onPayClicked()

    /**
     * Called when the user clicks the "View Receipts" button in the Welcome screen.
     */
    fun onViewReceiptsClicked()

    /**
     * Called when the user clicks the "Learn More" button in the Welcome screen.
     */
    fun onLearnMoreClicked()

    /**
     * Called when the welcome screen is shown.
     */
    fun onWelcomeShown()
}
