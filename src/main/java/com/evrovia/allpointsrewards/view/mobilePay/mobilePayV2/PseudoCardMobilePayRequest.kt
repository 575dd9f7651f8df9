/*
 * A Parcelable pay request that adds an authorization pair and a pseudo card number to the
 * location, store, zipline card and mobile id held by MobilePayRequest. writeToParcel and the
 * Parcel constructor must keep one field order: authorization, pseudoCardNumber, location, store,
 * ziplineCard, mobileId. CREATOR lets Android rebuild the object through that constructor.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.PseudoCardNumber
import com.evrovia.allpointsrewards.model.Store

class PseudoCardMobilePayRequest(
        private val authorization: Pair<String, String>,
        val pseudoCardNumber: PseudoCardNumber,
        location: Location,
        store: Store,
        ziplineCard: CardData,
        mobileId: CardData
) : MobilePayRequest(location, store, ziplineCard, mobileId) {

    /**
     * Reads the fields in the same order writeToParcel writes them. Each readParcelable result is
     * forced with !!, so a field written as null makes reading throw NullPointerException. The
     * cast of the Serializable to Pair is unchecked.
     */
    constructor(source: Parcel) : this(
            source.readSerializable() as Pair<String, String>,
            source.readParcelable<PseudoCardNumber>(PseudoCardNumber::class.java.classLoader)!!,
            source.readParcelable<Location>(Location::class.java.classLoader)!!,
            source.readParcelable<Store>(Store::class.java.classLoader)!!,
            source.readParcelable<CardData>(CardData::class.java.classLoader)!!,
            source.readParcelable<CardData>(CardData::class.java.classLoader)!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A Kotlin Pair is Serializable, so the whole authorization pair is written as one value;
        // it must come first because the constructor reads it first.
        dest.writeSerializable(authorization)
        dest.writeParcelable(pseudoCardNumber, 0)
        dest.writeParcelable(location, 0)
        dest.writeParcelable(store, 0)
        dest.writeParcelable(ziplineCard, 0)
        dest.writeParcelable(mobileId, 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PseudoCardMobilePayRequest> = object : Parcelable.Creator<PseudoCardMobilePayRequest> {
            override fun createFromParcel(source: Parcel): PseudoCardMobilePayRequest = PseudoCardMobilePayRequest(source)
            // Returns an empty array of the requested size, filled with nulls, as
            // Parcelable.Creator requires.
            override fun newArray(size: Int): Array<PseudoCardMobilePayRequest?> = arrayOfNulls(size)
        }
    }
}
