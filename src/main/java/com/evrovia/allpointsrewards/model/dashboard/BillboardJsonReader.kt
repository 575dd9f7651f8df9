package com.evrovia.allpointsrewards.model.dashboard

import h.b.c.l_2

internal object BillboardJsonReader : Function1<l_2, Dashboard.Billboard?> {
    override fun invoke(jsonElement: l_2): Dashboard.Billboard? =
        try {
            jsonElement.d().run click@{
                // A wrong tag returns null before any field is read.
                if (a("tag").stringOrNull() != "Billboard") return@click null
                Dashboard.Billboard(
                    id = a("id").stringOrNull()!!,
                    image = Dashboard.Image.jsonReader(a("image"))!!,
                    deepLink = Dashboard.DeepLink.jsonReader(a("deepLink"))!!
                )
            }
        } catch (e: Exception) {
            // An absent id, image or deep link fails its !! and lands here as null.
            null
        }
}
