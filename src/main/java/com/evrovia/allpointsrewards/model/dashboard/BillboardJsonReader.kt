/*
 * Turns a Gson element tagged Billboard into a Dashboard.Billboard built from its id, image and
 * deepLink, or returns null otherwise.
 */
package com.evrovia.allpointsrewards.model.dashboard

import com.google.gson.JsonElement

internal object BillboardJsonReader : Function1<JsonElement, Dashboard.Billboard?> {
    override fun invoke(jsonElement: JsonElement): Dashboard.Billboard? =
        try {
            jsonElement.asJsonObject.run click@{
                if (get("tag").stringOrNull() != "Billboard") return@click null
                // Each field is required: a null from any of them trips its !!, and the catch
                // below turns that into null.
                Dashboard.Billboard(
                    id = get("id").stringOrNull()!!,
                    image = Dashboard.Image.jsonReader(get("image"))!!,
                    deepLink = Dashboard.DeepLink.jsonReader(get("deepLink"))!!
                )
            }
        } catch (e: Exception) {
            null
        }
}
