/*
 * Sealed base type holding the location, store and both cards of a mobile pay request; subclasses
 * must implement Parcelable.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcelable

import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

sealed class MobilePayRequest(
    val location: Location,
    val store: Store,
    val ziplineCard: CardData,
    val mobileId: CardData
): Parcelable
