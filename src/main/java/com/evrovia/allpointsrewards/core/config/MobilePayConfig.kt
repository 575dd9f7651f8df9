package com.evrovia.allpointsrewards.core.config

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R

/** The brand logo's address, or null when none is set. */
val AppConfig.logoUrl: String?
    get() = AllPointRewardsApplication.instance.getString(R.string.config_logo_url).takeIf { it.isNotEmpty() }

/** How far around the user a place counts as nearby, in miles. */
fun AppConfig.nearbyDistance(): Double =
    AllPointRewardsApplication.instance.getString(R.string.config_nearby_distance_miles).toDouble()

/** How close to a store, in miles, the user must be to turn its pump on. */
fun AppConfig.storeRadius(): Double =
    AllPointRewardsApplication.instance.getString(R.string.config_store_radius_miles).toDouble()
