package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * A claimed offer as the coupon to show at the till: its text and image, the barcodes the cashier
 * scans, how many minutes it stays valid, and when the server recorded it. An external-fulfilment
 * claim may carry a confirmation dialog instead. Travels in bundles as its JSON.
 */
class ClaimData(
    val title: String? = null,
    val description: String? = null,
    val image: Image? = null,
    val barcodeItems: List<BarcodeItem?>? = null,
    val claimTimeMinutes: Int? = null,
    val cashierInstructions: String? = null,
    val details: Details? = null,
    val serverTime: String? = null,
    val showCustomDialog: Boolean? = null,
    val confirmationDialog: ConfirmationDialog? = null
) : ServerResponse(), Parcelable {

    class Image(val url: String? = null)

    /** One barcode: its symbology ([type], e.g. "CODE_128") and the [value] it encodes. */
    class BarcodeItem(val type: String? = null, val value: String? = null, val description: String? = null)

    class Details(val moreInfo: String? = null, val finePrint: String? = null)

    class ConfirmationDialog(val title: String? = null, val message: String? = null)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(GSON.toJson(this))

    companion object {
        private val GSON = Gson()

        @JvmField
        val CREATOR = object : Parcelable.Creator<ClaimData> {
            override fun createFromParcel(source: Parcel): ClaimData = GSON.fromJson(source.readString(), ClaimData::class.java)
            override fun newArray(size: Int): Array<ClaimData?> = arrayOfNulls(size)
        }
    }
}
