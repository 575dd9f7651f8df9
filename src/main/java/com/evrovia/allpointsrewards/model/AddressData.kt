package com.evrovia.allpointsrewards.model

/** A postal-code lookup's answer: "OK" with the places found, or another status without. */
data class AddressData(val status: String? = null, val results: List<AddressResult?>? = null)
