/*
 * Sends a deal through a Parcel as a single JSON string written with Gson and reads it back the
 * same way.
 */
package com.evrovia.allpointsrewards.model.v2Service

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** An offer at a place. */
data class Deal(val id: String?, val images: List<String>?, val isFavorite: Boolean?) : Parcelable {

    /**
     * The whole deal is written as one string, so createFromParcel must read exactly one string
     * back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Deal> {
            override fun createFromParcel(source: Parcel): Deal = Gson().fromJson(source.readString(), Deal::class.java)
            override fun newArray(size: Int) = arrayOfNulls<Deal>(size)
        }
    }
}
