/*
 * Single shared error raised when the server's card list holds no MOBILE_ID card.
 */
package com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog

object MobileIdNotFoundException : Exception("Mobile ID Not Found")
