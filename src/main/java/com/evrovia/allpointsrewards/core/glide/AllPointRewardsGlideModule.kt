package com.evrovia.allpointsrewards.core.glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/** Makes Glide generate the app's `GlideApp` in this package. */
@GlideModule
class AllPointRewardsGlideModule : AppGlideModule()
