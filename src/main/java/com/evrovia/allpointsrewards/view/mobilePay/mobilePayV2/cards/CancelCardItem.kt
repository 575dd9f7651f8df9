/*
 * A Card for a cancel action that carries a message, a pump number and a CancelCardTransaction. It
 * writes itself to a Parcel in a fixed field order, and the Parcel constructor reads the fields
 * back in that same order.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CancelCardTransaction

class CancelCardItem(
    title: String,
    val message: String,
    val pumpNumber: Int,
    val cancelPump: CancelCardTransaction
) : Card(title), Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The write order here must match the read order in the Parcel constructor field for field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(title)
            writeString(message)
            writeInt(pumpNumber)
            writeParcelable(cancelPump, 0)
        }
    }

    /**
     * The !! operators throw if a string or the transaction reads back as null.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readParcelable<CancelCardTransaction>(CancelCardTransaction::class.java.classLoader)!!
    )

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CancelCardItem> = object : Parcelable.Creator<CancelCardItem> {
            override fun createFromParcel(source: Parcel): CancelCardItem = CancelCardItem(source)
            override fun newArray(size: Int): Array<CancelCardItem?> = arrayOfNulls(size)
        }
    }
}
