package com.evrovia.allpointsrewards.model.dashboard

import h.b.c.l_2

internal object DeepLinkDealJsonReader : Function1<l_2, Dashboard.DeepLink.Deal?> {
    override fun invoke(jsonElement: l_2): Dashboard.DeepLink.Deal? =
        try {
            jsonElement.d().run click@{
                if (a("tag").stringOrNull() != "Deal") return@click null
                // A missing id throws at !! and becomes null in the catch.
                Dashboard.DeepLink.Deal(a("id").stringOrNull()!!)
            }
        } catch (e: Exception) {
            null
        }
}
