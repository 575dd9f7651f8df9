package com.evrovia.allpointsrewards.core.config

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R

/** Whether the app offers the mobile ID (config_mobile_id_enabled, res/values/registration_config.xml). */
val AppConfig.isMobileIdEnabled: Boolean
    get() = AllPointRewardsApplication.instance.resources.getBoolean(R.bool.config_mobile_id_enabled)

/** Whether a zipline payment card may be linked as a digital card, with no plastic card. */
fun AppConfig.isDigitalCardEnabled(): Boolean =
    AllPointRewardsApplication.instance.resources.getBoolean(R.bool.config_digital_card_enabled)

/** Whether this build tests places by location: the catalog reward detail then has no locations row. */
fun AppConfig.isLocationsTest(): Boolean =
    AllPointRewardsApplication.instance.resources.getBoolean(R.bool.config_locations_test)
