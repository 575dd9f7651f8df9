/*
 * Holds a mobile pay authorization request: a pair of authorization strings plus the location,
 * store and two cards passed to MobilePayRequest. It is Parcelable, and writeToParcel and the
 * Parcel constructor, reached through CREATOR, share one field order with authorization first.
 * Reading this type's parcel as an IndexedMobilePayRequest, or the reverse, would misread every
 * field.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

class MobilePayAuthRequest(
    val authorization: Pair<String, String>,
    location: Location,
    store: Store,
    ziplineCard: CardData,
    mobileId: CardData
) : MobilePayRequest(location, store, ziplineCard, mobileId), Parcelable {

    /**
     * Reads in the same order writeToParcel writes. There is no leading pumpNumber, so this parcel
     * layout does not match IndexedMobilePayRequest's.
     */
    constructor(source: Parcel) : this(
        authorization = source.readSerializable() as Pair<String, String>,
        location = source.readParcelable(Location::class.java.classLoader)!!,
        store = source.readParcelable(Store::class.java.classLoader)!!,
        ziplineCard = source.readParcelable(CardData::class.java.classLoader)!!,
        mobileId = source.readParcelable(CardData::class.java.classLoader)!!
    )

    /**
     * The incoming flags are not passed on, so each nested parcelable is written with 0. The Pair
     * goes through Java serialization, which is why the constructor reads it back with
     * readSerializable and a cast.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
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
        val CREATOR: Parcelable.Creator<MobilePayAuthRequest> = object : Parcelable.Creator<MobilePayAuthRequest> {
            override fun createFromParcel(source: Parcel): MobilePayAuthRequest {
                return MobilePayAuthRequest(source)
            }

            override fun newArray(size: Int): Array<MobilePayAuthRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
