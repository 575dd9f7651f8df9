package com.evrovia.allpointsrewards.model.dashboard

import h.b.c.l_2

internal object CarouselJsonReader : Function1<l_2, Dashboard.Carousel?> {
    override fun invoke(jsonElement: l_2): Dashboard.Carousel? =
        try {
            jsonElement.d().run click@{
                // A mismatched tag returns null before the id or content is read.
                if (a("tag").stringOrNull() != "Carousel") return@click null
                Dashboard.Carousel(
                    id = a("id").stringOrNull()!!,
                    content = Dashboard.Carousel.Content.jsonReader(a("content"))!!
                )
            }
        } catch (e: Exception) {
            // A missing id or content throws at !! and becomes null here.
            null
        }
}
