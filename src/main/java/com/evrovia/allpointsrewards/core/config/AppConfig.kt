package com.evrovia.allpointsrewards.core.config

import androidx.annotation.StringRes
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R

/** The app's look and feature settings, from its resources (res/values/config.xml); an empty value is none. */
object AppConfig {

    val backgroundImageUrl: String? get() = setting(R.string.config_background_image_url)

    val backgroundColor: String? get() = setting(R.string.config_background_color)

    val gradientColors: List<String>? get() =
        AllPointRewardsApplication.instance.resources.getStringArray(R.array.config_gradient_colors).toList().takeIf { it.isNotEmpty() }

    /** Whether the logos ship with this build, so that Home loads them ahead. */
    val isLocal: Boolean get() = AllPointRewardsApplication.instance.resources.getBoolean(R.bool.config_is_local)

    fun getLogo(): String? = setting(R.string.config_logo)

    fun getLogoQkaid(): String? = setting(R.string.config_logo_qkaid)

    /** The app's version name, as the server knows its releases. */
    fun appVersion(): String? = AllPointRewardsApplication.instance.run { packageManager.getPackageInfo(packageName, 0).versionName }

    private fun setting(@StringRes id: Int): String? = AllPointRewardsApplication.instance.getString(id).takeIf { it.isNotEmpty() }
}
