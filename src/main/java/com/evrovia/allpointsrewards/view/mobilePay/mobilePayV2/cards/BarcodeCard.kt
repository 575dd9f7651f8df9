/*
 * Holds one barcode page's title, message, payload, optional human-readable text and symbology as
 * a Parcelable so it can travel in a Bundle; the Parcel constructor reads fields back in the exact
 * order writeToParcel writes them.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType

class BarcodeCard(
    title: String,
    val message: String,
    val barcode: String,
    val humanReadableText: String?,
    val barcodeType: BarcodeType
) : Card(title), Parcelable {

    /**
     * The three required strings use !!, so a parcel missing any of them throws; the stored
     * ordinal indexes BarcodeType.values(), so reordering that enum changes which type is
     * restored.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString(),
            BarcodeType.values()[source.readInt()]
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(message)
        dest.writeString(barcode)
        dest.writeString(humanReadableText)
        // Only the ordinal is written, which keeps the parcel compact but ties it to the enum's
        // declaration order.
        dest.writeInt(barcodeType.ordinal)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BarcodeCard> = object : Parcelable.Creator<BarcodeCard> {
            override fun createFromParcel(source: Parcel): BarcodeCard = BarcodeCard(source)
            override fun newArray(size: Int): Array<BarcodeCard?> = arrayOfNulls(size)
        }
    }
}
