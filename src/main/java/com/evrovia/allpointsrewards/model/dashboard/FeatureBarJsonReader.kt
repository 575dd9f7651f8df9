/*
 * Reads a Dashboard.FeatureBar, which carries only an id, from a Gson object tagged FeatureBar, or
 * returns null.
 */
package com.evrovia.allpointsrewards.model.dashboard

import com.google.gson.JsonElement

internal object FeatureBarJsonReader : Function1<JsonElement, Dashboard.FeatureBar?> {
    override fun invoke(jsonElement: JsonElement): Dashboard.FeatureBar? =
        try {
            jsonElement.asJsonObject.run click@{
                if (get("tag").stringOrNull() != "FeatureBar") return@click null
                Dashboard.FeatureBar(get("id").stringOrNull()!!)
            }
        } catch (e: Exception) {
            // Any exception inside the try, including a failed !!, becomes null.
            null
        }
}
