/*
 * Turns a server CheckInPlace into a display PlaceItem. It joins address and city, formats
 * distance and price, and converts coordinates to strings.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

import com.evrovia.allpointsrewards.model.CheckInPlace
import com.evrovia.allpointsrewards.view.formatDistance
import com.evrovia.allpointsrewards.view.formatPrice

internal object PlaceMapper: (CheckInPlace) -> PlaceItem {
    override fun invoke(place: CheckInPlace): PlaceItem = PlaceItem(
        place.placeId,
        place.placeName,
        "${place.address1}, ${place.city}",
        (place.distance + " mi").formatDistance(),
        place.imageName,
        place.fuelBrandIcon,
        place.fuelPrice?.formatPrice(),
        place.latitude?.toString(),
        place.longitude?.toString()
    )
}
