/*
 * Carries one reward's details as a Parcelable. writeToParcel writes nine nullable strings in
 * constructor order, and createFromParcel reads them back by position.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One reward with the user's status in it: the reward detail screen's content and, for an earned
 * reward ([rewardEarnedId]), the claim screen's input.
 */
data class RewardDetails(
    val rewardId: String? = null,
    val rewardEarnedId: String? = null,
    val rewardTitle: String? = null,
    val rewardOffer: String? = null,
    val rewardDescription: String? = null,
    val rewardImage: String? = null,
    val earnStatus: String? = null,
    val earnStatusMessage: String? = null,
    val finePrint: String? = null
) : ServerResponse(), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This list must follow the constructor's parameter order, because createFromParcel passes
        // its reads by position with no names. Reordering either side silently swaps fields, for
        // example rewardTitle and rewardOffer.
        listOf(rewardId, rewardEarnedId, rewardTitle, rewardOffer, rewardDescription, rewardImage,
            earnStatus, earnStatusMessage, finePrint).forEach(parcel::writeString)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<RewardDetails> {
        /**
         * Nine reads, one for each constructor parameter in declaration order.
         */
        override fun createFromParcel(parcel: Parcel): RewardDetails = RewardDetails(
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<RewardDetails?> = arrayOfNulls(size)
    }
}
