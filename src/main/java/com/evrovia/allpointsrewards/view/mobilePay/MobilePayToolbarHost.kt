package com.evrovia.allpointsrewards.view.mobilePay

/** A screen whose toolbar has the pay item. */
interface MobilePayToolbarHost {
    var mobilePayToolbarMixin: MobilePayToolbarMixin
}
