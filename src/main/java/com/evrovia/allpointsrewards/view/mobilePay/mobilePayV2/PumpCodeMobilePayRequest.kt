/*
 * A Parcelable pay request that adds an authorization pair to the location, store, zipline card
 * and mobile id held by MobilePayRequest. Unlike the pseudo-card request, it has no card number,
 * and its authorization is public. The write order and the read order must match: authorization,
 * location, store, ziplineCard, mobileId.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

class PumpCodeMobilePayRequest(
    val authorization: Pair<String, String>,
    location: Location,
    store: Store,
    ziplineCard: CardData,
    mobileId: CardData) : MobilePayRequest(location, store, ziplineCard, mobileId) {
    /**
     * Mirrors writeToParcel field by field. The !! on each parcelable makes a null field throw
     * when the request is rebuilt.
     */
    constructor(source: Parcel) : this(
        source.readSerializable() as Pair<String, String>,
        source.readParcelable<Location>(Location::class.java.classLoader)!!,
        source.readParcelable<Store>(Store::class.java.classLoader)!!,
        source.readParcelable<CardData>(CardData::class.java.classLoader)!!,
        source.readParcelable<CardData>(CardData::class.java.classLoader)!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Adding or reordering a field here needs the same change in the Parcel constructor, or
        // every later field is read as the wrong type.
        dest.writeSerializable(authorization)
        dest.writeParcelable(location, 0)
        dest.writeParcelable(store, 0)
        dest.writeParcelable(ziplineCard, 0)
        dest.writeParcelable(mobileId, 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PumpCodeMobilePayRequest> = object : Parcelable.Creator<PumpCodeMobilePayRequest> {
            override fun createFromParcel(source: Parcel): PumpCodeMobilePayRequest = PumpCodeMobilePayRequest(source)
            override fun newArray(size: Int): Array<PumpCodeMobilePayRequest?> = arrayOfNulls(size)
        }
    }
}
