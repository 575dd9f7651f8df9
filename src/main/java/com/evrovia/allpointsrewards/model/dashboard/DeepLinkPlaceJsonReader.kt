package com.evrovia.allpointsrewards.model.dashboard

import h.b.c.l_2

internal object DeepLinkPlaceJsonReader : Function1<l_2, Dashboard.DeepLink.Place?> {
    override fun invoke(jsonElement: l_2): Dashboard.DeepLink.Place? =
        try {
            jsonElement.d().run click@{
                if (a("tag").stringOrNull() != "Place") return@click null
                // A missing id throws at !! and becomes null in the catch.
                Dashboard.DeepLink.Place(a("id").stringOrNull()!!)
            }
        } catch (e: Exception) {
            null
        }
}
