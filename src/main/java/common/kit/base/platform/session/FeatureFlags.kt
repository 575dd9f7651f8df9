package common.kit.base.platform.session

import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R

/** Switches for features that a build turns on or off (res/values/registration_config.xml). */
object FeatureFlags {
    /** Whether the account's settings changed on the device are sent to the server. */
    fun isSyncEnabled(): Boolean = AllPointRewardsApplication.instance.resources.getBoolean(R.bool.config_sync_enabled)
}
