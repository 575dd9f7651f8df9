package com.evrovia.allpointsrewards.core.mixpanel

import androidx.appcompat.app.AppCompatActivity

/** The app's base screen: keeps the screen's configuration object across a recreation. */
open class BaseActivity : AppCompatActivity() {

    /** The object that this screen keeps across a recreation, if any. */
    open val dashboardConfiguration: Any? get() = null

    @Deprecated("kept for the retained configuration")
    override fun onRetainCustomNonConfigurationInstance(): Any? = dashboardConfiguration

    @Suppress("DEPRECATION")
    open fun getRetainedConfiguration(): Any? = lastCustomNonConfigurationInstance
}
