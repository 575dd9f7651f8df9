/*
 * Parcels a mobile-pay store by writing the whole object as one Gson JSON string and parsing it
 * back on the other side.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** A station that takes mobile pay. */
data class Store(
    val storeID: String,
    val storeName: String,
    val street: String,
    val city: String,
    val state: String,
    val zip: String,
    val latitude: Double,
    val longitude: Double,
    val supportedTransactionTypes: List<PayTransactionType>,
    val storeCode: String,
    val merchantID: String,
    val pos: String?,
    val pumps: List<Pump>
) : Parcelable {

    /**
     * The JSON covers every field, including pumps and transaction types, so unlike the
     * field-by-field parcels no write order has to be kept in step.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Store> {
            // Parses the JSON string that writeToParcel stored; both sides use a default Gson, so
            // they round-trip the same way.
            override fun createFromParcel(source: Parcel): Store = Gson().fromJson(source.readString(), Store::class.java)
            override fun newArray(size: Int) = arrayOfNulls<Store>(size)
        }
    }
}
