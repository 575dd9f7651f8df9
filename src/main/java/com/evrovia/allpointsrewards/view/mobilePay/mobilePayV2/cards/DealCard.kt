/*
 * Wraps a title and a Deal as a Parcelable card so it can travel in a Bundle; writeToParcel writes
 * the title, then the deal, and the Parcel constructor reads them back in that order.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.v2Service.Deal

class DealCard(title: String, val deal: Deal) : Card(title), Parcelable {

    /**
     * Both reads use !!, so a parcel missing the title or deal throws; Deal's class loader is
     * passed so the nested Parcelable can be rebuilt.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readParcelable<Deal>(Deal::class.java.classLoader)!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeParcelable(deal, 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DealCard> = object : Parcelable.Creator<DealCard> {
            override fun createFromParcel(source: Parcel): DealCard = DealCard(source)
            override fun newArray(size: Int): Array<DealCard?> = arrayOfNulls(size)
        }
    }
}
