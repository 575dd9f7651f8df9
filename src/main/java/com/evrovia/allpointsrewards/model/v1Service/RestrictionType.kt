package com.evrovia.allpointsrewards.model.v1Service

enum class RestrictionType(val id: Int) {
    ALCOHOL(1),
    TOBACCO(2),
    LOTTERY(3)
}

/** The account's choice for [type], or null when the list has none. */
fun List<RestrictionSetting>.findRestrictions(type: RestrictionType): Boolean? =
    firstOrNull { it.id == type.id }?.value
