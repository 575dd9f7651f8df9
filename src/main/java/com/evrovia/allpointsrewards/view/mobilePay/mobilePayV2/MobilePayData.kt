/*
 * Makes MobilePayRequest parcelable so its location, store and two cards can travel in a Bundle.
 * writeToParcel writes the four values in a fixed order, and the Parcel constructor reads them
 * back in that same order, so the two must change together.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

class MobilePayData(
    location: Location,
    store: Store,
    ziplineCard: CardData,
    mobileId: CardData
) : Parcelable, MobilePayRequest(location, store, ziplineCard, mobileId) {
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(location, 0)
        writeParcelable(store, 0)
        writeParcelable(ziplineCard, 0)
        writeParcelable(mobileId, 0)
    }

    override fun describeContents() = 0

    /**
     * Each read is asserted non-null, so a missing value throws a NullPointerException while the
     * object is rebuilt.
     */
    constructor(source: Parcel) : this(
        source.readParcelable<Location>(Location::class.java.classLoader)!!,
        source.readParcelable<Store>(Store::class.java.classLoader)!!,
        source.readParcelable<CardData>(CardData::class.java.classLoader)!!,
        source.readParcelable<CardData>(CardData::class.java.classLoader)!!
    )

    companion object {
        // Exposes CREATOR as a static Java field, which is how Android finds the creator for a
        // Parcelable.
        @JvmField
        val CREATOR: Parcelable.Creator<MobilePayData> = object : Parcelable.Creator<MobilePayData> {
            override fun createFromParcel(source: Parcel): MobilePayData = MobilePayData(source)
            override fun newArray(size: Int) = arrayOfNulls<MobilePayData?>(size)
        }
    }
}
