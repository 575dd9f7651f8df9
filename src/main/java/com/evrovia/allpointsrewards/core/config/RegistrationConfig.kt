package com.evrovia.allpointsrewards.core.config

import androidx.annotation.BoolRes
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R

// The account screens' feature settings, from res/values/registration_config.xml.

/** Whether members may give an Alt ID (a second number that identifies them at the till). */
fun AppConfig.isAltIdEnabled(): Boolean = flag(R.bool.config_alt_id_enabled)

fun AppConfig.isAlcoholEnabled(): Boolean = flag(R.bool.config_alcohol_enabled)

fun AppConfig.isTobaccoEnabled(): Boolean = flag(R.bool.config_tobacco_enabled)

fun AppConfig.isLotteryEnabled(): Boolean = flag(R.bool.config_lottery_enabled)

/** Whether the profile shows the age-restricted content choices at all. */
fun AppConfig.isAgeRestrictedContentEnabled(): Boolean = flag(R.bool.config_age_restricted_content_enabled)

private fun flag(@BoolRes id: Int): Boolean = AllPointRewardsApplication.instance.resources.getBoolean(id)
