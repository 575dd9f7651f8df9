/*
 * Turns a Gson element tagged Carousel into a Dashboard.Carousel whose content is read by
 * Dashboard.Carousel.Content.jsonReader, or returns null otherwise.
 */
package com.evrovia.allpointsrewards.model.dashboard

import com.google.gson.JsonElement

internal object CarouselJsonReader : Function1<JsonElement, Dashboard.Carousel?> {
    override fun invoke(jsonElement: JsonElement): Dashboard.Carousel? =
        try {
            jsonElement.asJsonObject.run click@{
                // The labelled return makes run yield null for other tags without leaving invoke
                // early, so the result still passes through the try.
                if (get("tag").stringOrNull() != "Carousel") return@click null
                Dashboard.Carousel(
                    id = get("id").stringOrNull()!!,
                    content = Dashboard.Carousel.Content.jsonReader(get("content"))!!
                )
            }
        } catch (e: Exception) {
            null
        }
}
