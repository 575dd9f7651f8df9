/*
 * Throwable subclass with an empty message that takes a no-argument block when it is built.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

class DeferredException(block: () -> Unit) : Throwable("")
