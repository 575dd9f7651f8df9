package com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog

interface MobileIdHost {
    fun getHost(): MobileIdMenuHelper
}
