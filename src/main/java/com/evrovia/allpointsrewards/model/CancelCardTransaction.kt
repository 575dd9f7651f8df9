/*
 * The cancel request for an activated pump, passed between screens as a Parcelable.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

/** Body of the cancel request for an activated pump. */
data class CancelCardTransaction(val sessionId: String, val token: String, val storePump: StorePump, val merchantId: String?) : Parcelable {

    /**
     * The write order must match the read order in createFromParcel: session id, token, the pump
     * as a Serializable, then merchant id.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(sessionId)
        dest.writeString(token)
        dest.writeSerializable(storePump)
        dest.writeString(merchantId)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CancelCardTransaction> {
            // The first two strings are asserted non-null; merchantId may be null.
            override fun createFromParcel(source: Parcel) = CancelCardTransaction(
                source.readString()!!, source.readString()!!, source.readSerializable() as StorePump, source.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<CancelCardTransaction>(size)
        }
    }
}
