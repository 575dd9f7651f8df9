/*
 * A Card describing a station: its id, name, two address lines, coordinates, whether it is active
 * and which transaction types it supports. It writes itself to a Parcel in a fixed field order,
 * and the Parcel constructor reads the fields back in that same order.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.PayTransactionType

class StationCardItem(
    title: String,
    val id: String,
    val name: String,
    val addressLine1: String,
    val addressLine2: String,
    val latitude: Double,
    val longitude: Double,
    val active: Boolean,
    var supportedTransactionTypes: List<PayTransactionType>
) : Card(title), Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(title)
            writeString(id)
            writeString(name)
            writeString(addressLine1)
            writeString(addressLine2)
            writeDouble(latitude)
            writeDouble(longitude)
            // The Parcel has no boolean write here, so the flag is stored as 1 or 0 and the
            // constructor rebuilds it with 1 == readInt().
            writeInt((if (active) 1 else 0))
            // The list is written as generic values, and PayTransactionType's class loader is
            // needed to read it back.
            writeList(supportedTransactionTypes)
        }
    }

    /**
     * The reads must follow writeToParcel's order exactly, or the fields land in the wrong
     * properties; the !! operators throw if any string reads back as null.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readDouble(),
        source.readDouble(),
        1 == source.readInt(),
        ArrayList<PayTransactionType>().also { source.readList(it, PayTransactionType::class.java.classLoader) }
    )

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<StationCardItem> = object : Parcelable.Creator<StationCardItem> {
            override fun createFromParcel(source: Parcel): StationCardItem = StationCardItem(source)
            override fun newArray(size: Int): Array<StationCardItem?> = arrayOfNulls(size)
        }

    }

}
