/*
 * Turns a Gson element into a Dashboard.Banner, or returns null for input it cannot read.
 */
package com.evrovia.allpointsrewards.model.dashboard

import com.google.gson.JsonElement

internal object BannerJsonReader : Function1<JsonElement, Dashboard.Banner?> {
    override fun invoke(jsonElement: JsonElement): Dashboard.Banner? =
        try {
            jsonElement.asJsonObject.run click@{
                if (get("tag").stringOrNull() != "Banner") return@click null
                Dashboard.Banner(
                    id = get("id").stringOrNull()!!,
                    image = Dashboard.Image.jsonReader(get("image"))!!
                )
            }
        } catch (e: Exception) {
            // Reached when the element is not an object, or when the id or the image comes back
            // null.
            null
        }
}
