/*
 * Base type for the mobile-pay pager cards; sealed, so its subclasses form a closed set.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

sealed class Card(val title: String)
