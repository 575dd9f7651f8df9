package com.evrovia.allpointsrewards.model

/** One place of an [AddressData], as its parts (city, state, ...). */
@Suppress("PropertyName")
data class AddressResult(val address_components: List<AddressComponent?>? = null)
