package com.evrovia.allpointsrewards.model.dashboard

import h.b.c.l_2

internal object DeepLinkRewardJsonReader : Function1<l_2, Dashboard.DeepLink.Reward?> {
    override fun invoke(jsonElement: l_2): Dashboard.DeepLink.Reward? =
        try {
            jsonElement.d().run click@{
                if (a("tag").stringOrNull() != "Reward") return@click null
                // A missing id throws at !! and becomes null in the catch.
                Dashboard.DeepLink.Reward(a("id").stringOrNull()!!)
            }
        } catch (e: Exception) {
            null
        }
}
