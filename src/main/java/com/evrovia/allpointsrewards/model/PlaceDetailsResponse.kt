/*
 * Carries one place between screens as a Parcelable. writeToParcel writes the place id, the two
 * non-null Google ids, the two nullable flags and then thirteen strings, and createFromParcel
 * reads them back in the same order. Both sides must therefore change together, or every later
 * value shifts.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One place (fuel station or store) as the places services send it: a list row, a map marker's
 * tag and the detail screen's content. [distance] is in miles, "-1" when unknown.
 */
data class PlaceDetailsResponse(
    val placeId: String? = null,
    val googlePlaceId: String = "",
    val googlePlaceReferenceId: String = "",
    val isOtherVendor: Boolean? = null,
    val isFavorite: Boolean? = null,
    val placeName: String? = null,
    val address1: String? = null,
    val city: String? = null,
    val state: String? = null,
    val country: String? = null,
    val phone: String? = null,
    val imageName: String? = null,
    val fuelBrandIcon: String? = null,
    val fuelType: String? = null,
    val fuelPrice: String? = null,
    val distance: String? = null,
    val latitude: String? = null,
    val longitude: String? = null
) : ServerResponse(), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(placeId)
        parcel.writeString(googlePlaceId)
        parcel.writeString(googlePlaceReferenceId)
        // writeValue is used for both flags so that a null comes back as null, not false;
        // createFromParcel casts each read to Boolean?.
        parcel.writeValue(isOtherVendor)
        parcel.writeValue(isFavorite)
        // This list is the exact order createFromParcel reads from placeName to longitude.
        // Inserting a field on one side only would, for example, put fuelPrice into distance.
        listOf(placeName, address1, city, state, country, phone, imageName, fuelBrandIcon, fuelType,
            fuelPrice, distance, latitude, longitude).forEach(parcel::writeString)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PlaceDetailsResponse> {
        /**
         * orEmpty restores the empty-string defaults of the two Google ids, since readString can
         * return null, and this keeps those fields non-null after unparcelling.
         */
        override fun createFromParcel(parcel: Parcel): PlaceDetailsResponse = PlaceDetailsResponse(
            placeId = parcel.readString(),
            googlePlaceId = parcel.readString().orEmpty(),
            googlePlaceReferenceId = parcel.readString().orEmpty(),
            isOtherVendor = parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
            isFavorite = parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
            placeName = parcel.readString(),
            address1 = parcel.readString(),
            city = parcel.readString(),
            state = parcel.readString(),
            country = parcel.readString(),
            phone = parcel.readString(),
            imageName = parcel.readString(),
            fuelBrandIcon = parcel.readString(),
            fuelType = parcel.readString(),
            fuelPrice = parcel.readString(),
            distance = parcel.readString(),
            latitude = parcel.readString(),
            longitude = parcel.readString()
        )

        override fun newArray(size: Int): Array<PlaceDetailsResponse?> = arrayOfNulls(size)
    }
}
