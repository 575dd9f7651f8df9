/*
 * Carries one deal between screens as a Parcelable. writeToParcel writes the eight string fields
 * in a fixed order and the nullable favourite flag last, and CREATOR reads them back in that same
 * order.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One deal: a list row, the deal detail screen's content and the claim screen's input.
 * [dealType] is the offer type a claim reports ("Deal", "Game Deal", "Sweepstakes Deal").
 */
data class DealDetailsResponse(
    val dealId: String? = null,
    val title: String? = null,
    val description: String? = null,
    val imageName: String? = null,
    val partnerRetailerName: String? = null,
    val expirationDate: String? = null,
    val finePrint: String? = null,
    val dealType: String? = null,
    val isFavorite: Boolean? = null
) : ServerResponse(), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This order must match the reads in createFromParcel field by field. A new field has to
        // go at the same position in both lists, or every later value shifts.
        listOf(dealId, title, description, imageName, partnerRetailerName, expirationDate, finePrint, dealType)
            .forEach(parcel::writeString)
        // writeValue keeps a null flag distinct from false, so an unknown favourite state survives
        // the round trip.
        parcel.writeValue(isFavorite)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DealDetailsResponse> {
        /**
         * Reads run in exactly the write order. readValue gives back null for a null flag, which
         * is why the result is cast to Boolean?.
         */
        override fun createFromParcel(parcel: Parcel): DealDetailsResponse = DealDetailsResponse(
            dealId = parcel.readString(),
            title = parcel.readString(),
            description = parcel.readString(),
            imageName = parcel.readString(),
            partnerRetailerName = parcel.readString(),
            expirationDate = parcel.readString(),
            finePrint = parcel.readString(),
            dealType = parcel.readString(),
            isFavorite = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        )

        override fun newArray(size: Int): Array<DealDetailsResponse?> = arrayOfNulls(size)
    }
}
