package com.evrovia.allpointsrewards.model.v1Service

/** An age-restricted content choice of an account (alcohol 1, tobacco 2, lottery 3). */
data class RestrictionSetting(val name: String, val value: Boolean, val id: Int)
