package com.evrovia.allpointsrewards.model

/** One part of an address, e.g. the city ("locality") or state ("administrative_area_level_1"). */
@Suppress("PropertyName")
data class AddressComponent(val long_name: String? = null, val short_name: String? = null, val types: List<String?>? = null)
