package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.ApiClient

/** One reward of a catalog: what it costs, what the user still needs, and how it is fulfilled. */
data class CatalogRewardItem(
    val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val media: List<CatalogRewardsResponse.Media?>? = null,
    val availabilityMessage: String? = null,
    val isAvailable: Boolean? = null,
    val pointsRequired: Double? = null,
    val pointsRequiredMessage: String? = null,
    val pointsNeeded: Double? = null,
    val pointsNeededMessage: String? = null,
    val unavailableMessage: String? = null,
    val fulfillmentConfigType: String? = null,
    val claimTimeMinutes: Int? = null
) : Parcelable {

    // Parcelled as its JSON, the form the server sends it in.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ApiClient.toJson(this))
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CatalogRewardItem> {
        override fun createFromParcel(source: Parcel): CatalogRewardItem =
            ApiClient.gsonInstance.fromJson(source.readString(), CatalogRewardItem::class.java)

        override fun newArray(size: Int): Array<CatalogRewardItem?> = arrayOfNulls(size)
    }
}
