/*
 * Holds a mobile-pay receipt and parcels it as one JSON string followed by a flag for the row's
 * open state. Gson skips the transient expanded field, so the flag is written after the JSON and
 * read back in the same order.
 */
package com.evrovia.allpointsrewards.view.mobilePay

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** A mobile-pay purchase receipt; [expanded] is the list row's open state. */
data class Receipt(
    val placeName: String?,
    val placeAddress: String?,
    val dateTime: String?,
    val total: String?,
    val currency: String?,
    val receiptText: String?,
    val lineItems: List<ReceiptLineItem>?,
    @Transient var expanded: Boolean = false
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Gson().toJson(this))
        // 1 for open, 0 for closed; createFromParcel reads this int right after the string.
        dest.writeInt(if (expanded) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Receipt> {
            override fun createFromParcel(source: Parcel): Receipt =
                Gson().fromJson(source.readString(), Receipt::class.java).apply { expanded = source.readInt() == 1 }

            override fun newArray(size: Int) = arrayOfNulls<Receipt>(size)
        }
    }
}
