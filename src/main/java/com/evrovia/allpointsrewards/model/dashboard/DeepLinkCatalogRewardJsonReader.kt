package com.evrovia.allpointsrewards.model.dashboard

import h.b.c.l_2

internal object DeepLinkCatalogRewardJsonReader : Function1<l_2, Dashboard.DeepLink.CatalogReward?> {
    override fun invoke(jsonElement: l_2): Dashboard.DeepLink.CatalogReward? =
        try {
            jsonElement.d().run click@{
                // The tag must be exactly "CatalogReward"; a missing id throws at !! and becomes
                // null below.
                if (a("tag").stringOrNull() != "CatalogReward") return@click null
                Dashboard.DeepLink.CatalogReward(a("id").stringOrNull()!!)
            }
        } catch (e: Exception) {
            null
        }
}
