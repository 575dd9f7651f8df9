package com.evrovia.allpointsrewards.model.dashboard

import h.b.c.l_2

internal object BannerJsonReader : Function1<l_2, Dashboard.Banner?> {
    override fun invoke(jsonElement: l_2): Dashboard.Banner? =
        try {
            jsonElement.d().run click@{
                // A mismatched tag returns null before the id or image is read.
                if (a("tag").stringOrNull() != "Banner") return@click null
                Dashboard.Banner(
                    id = a("id").stringOrNull()!!,
                    image = Dashboard.Image.jsonReader(a("image"))!!
                )
            }
        } catch (e: Exception) {
            // A missing id or image fails its !! and ends here as null.
            null
        }
}
