/*
 * Contract for activities that own a MobileIdToolbarMixin, which getHost returns by default.
 */
package com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog

interface MobileIdHost {
    var mobileIdToolbarMixin: MobileIdToolbarMixin
    fun getHost(): MobileIdToolbarMixin = mobileIdToolbarMixin
}
