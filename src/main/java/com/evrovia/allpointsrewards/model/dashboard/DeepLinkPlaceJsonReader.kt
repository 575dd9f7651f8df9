/*
 * Reads a Place deep link, with its id, from a Gson object tagged Place; unreadable input gives
 * null.
 */
package com.evrovia.allpointsrewards.model.dashboard

import com.google.gson.JsonElement

internal object DeepLinkPlaceJsonReader : Function1<JsonElement, Dashboard.DeepLink.Place?> {
    override fun invoke(jsonElement: JsonElement): Dashboard.DeepLink.Place? =
        try {
            jsonElement.asJsonObject.run click@{
                if (get("tag").stringOrNull() != "Place") return@click null
                // The !! makes a null id throw, which the catch below handles.
                Dashboard.DeepLink.Place(get("id").stringOrNull()!!)
            }
        } catch (e: Exception) {
            null
        }
}
