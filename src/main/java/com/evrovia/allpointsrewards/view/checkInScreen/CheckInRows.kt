package com.evrovia.allpointsrewards.view.checkInScreen

/** A row of the check-in list. */
sealed interface CheckInRow

/** The title row above the places. */
data class SectionHeader(val title: String) : CheckInRow

/** A place near the user, as the check-in list shows it; its coordinates are kept as the server's text. */
data class PlaceItem(
    val placeId: String?,
    val placeName: String?,
    val address: String,
    val distance: String,
    val imageName: String?,
    val fuelBrandIcon: String?,
    val fuelPrice: String?,
    val latitude: String?,
    val longitude: String?
) : CheckInRow
