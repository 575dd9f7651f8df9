/*
 * Reads a CatalogReward deep link from a Gson object tagged CatalogReward, keeping only its id
 * string.
 */
package com.evrovia.allpointsrewards.model.dashboard

import com.google.gson.JsonElement

internal object DeepLinkCatalogRewardJsonReader : Function1<JsonElement, Dashboard.DeepLink.CatalogReward?> {
    override fun invoke(jsonElement: JsonElement): Dashboard.DeepLink.CatalogReward? =
        try {
            jsonElement.asJsonObject.run click@{
                if (get("tag").stringOrNull() != "CatalogReward") return@click null
                Dashboard.DeepLink.CatalogReward(get("id").stringOrNull()!!)
            }
        } catch (e: Exception) {
            // An id that stringOrNull returns as null fails the !! and ends up here as null.
            null
        }
}
