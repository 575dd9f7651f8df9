package com.evrovia.allpointsrewards.model.dashboard

import h.b.c.l_2

internal object FeatureBarJsonReader : Function1<l_2, Dashboard.FeatureBar?> {
    override fun invoke(jsonElement: l_2): Dashboard.FeatureBar? =
        try {
            jsonElement.d().run click@{
                if (a("tag").stringOrNull() != "FeatureBar") return@click null
                // A missing id throws at !!, and the catch returns null.
                Dashboard.FeatureBar(a("id").stringOrNull()!!)
            }
        } catch (e: Exception) {
            null
        }
}
