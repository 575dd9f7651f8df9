/*
 * Parcels a one-time card number as its single string.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

/** A one-time card number for paying in the store. */
data class PseudoCardNumber(val cardNumber: String) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(cardNumber)
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PseudoCardNumber> {
            // The !! throws if the parcel holds a null string, which writeToParcel does not write
            // for this non-null field.
            override fun createFromParcel(source: Parcel) = PseudoCardNumber(source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<PseudoCardNumber>(size)
        }
    }
}
