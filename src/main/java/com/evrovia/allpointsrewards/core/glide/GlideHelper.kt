package com.evrovia.allpointsrewards.core.glide

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** The app's Glide requests, tied to the lifecycle of a screen or of one of its fragments. */
object GlideHelper {
    fun with(activity: FragmentActivity): GlideRequests = GlideApp.with(activity)

    fun with(fragment: Fragment): GlideRequests = GlideApp.with(fragment)
}
