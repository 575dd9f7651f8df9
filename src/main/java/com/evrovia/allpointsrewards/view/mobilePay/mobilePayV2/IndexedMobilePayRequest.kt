/*
 * Carries a mobile pay request for one pump. It adds a pump number and a pair of authorization
 * strings to the location, store and two cards held by MobilePayRequest. As a Parcelable it can be
 * passed through Intents or Bundles: writeToParcel flattens the fields, and the Parcel
 * constructor, reached through CREATOR, rebuilds them in the same order.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

class IndexedMobilePayRequest(
    val pumpNumber: Int,
    authorization: Pair<String, String>,
    location: Location,
    store: Store,
    ziplineCard: CardData,
    mobileId: CardData
) : MobilePayRequest(location, store, ziplineCard, mobileId), Parcelable {
    val authorization: Pair<String, String> = authorization

    /**
     * A null from any of the four parcelable reads throws NullPointerException at the !!. A
     * serialized value that is not a Pair fails the cast with ClassCastException, so a mismatched
     * parcel fails here rather than later.
     */
    constructor(source: Parcel) : this(
        pumpNumber = source.readInt(),
        authorization = source.readSerializable() as Pair<String, String>,
        location = source.readParcelable(Location::class.java.classLoader)!!,
        store = source.readParcelable(Store::class.java.classLoader)!!,
        ziplineCard = source.readParcelable(CardData::class.java.classLoader)!!,
        mobileId = source.readParcelable(CardData::class.java.classLoader)!!
    ) {
    }

    /**
     * The write order must stay in step with the Parcel constructor: pumpNumber, authorization,
     * location, store, ziplineCard, mobileId. The Pair goes through Java serialization.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(pumpNumber)
        dest.writeSerializable(authorization)
        dest.writeParcelable(location, 0)
        dest.writeParcelable(store, 0)
        dest.writeParcelable(ziplineCard, 0)
        dest.writeParcelable(mobileId, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IndexedMobilePayRequest> = object : Parcelable.Creator<IndexedMobilePayRequest> {
            override fun createFromParcel(source: Parcel): IndexedMobilePayRequest {
                return IndexedMobilePayRequest(source)
            }

            override fun newArray(size: Int): Array<IndexedMobilePayRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
