/*
 * A Parcelable card holding a title, a message and a token, written and read as three strings in
 * that same order. The Parcel constructor asserts each string is non-null, so reading a parcel
 * with any of them missing throws.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.os.Parcel
import android.os.Parcelable

class TokenCard(title: String, val message: String, val token: String) : Card(title), Parcelable {
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeString(message)
        writeString(token)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TokenCard> = object : Parcelable.Creator<TokenCard> {
            override fun createFromParcel(source: Parcel): TokenCard = TokenCard(source)
            override fun newArray(size: Int): Array<TokenCard?> = arrayOfNulls(size)
        }
    }
}
