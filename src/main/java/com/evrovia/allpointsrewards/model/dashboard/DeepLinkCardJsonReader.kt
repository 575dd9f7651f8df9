/*
 * Reads a Card deep link from Gson, handing its type field to
 * Dashboard.DeepLink.CardType.jsonReader.
 */
package com.evrovia.allpointsrewards.model.dashboard

import com.google.gson.JsonElement

internal object DeepLinkCardJsonReader : Function1<JsonElement, Dashboard.DeepLink.Card?> {
    override fun invoke(jsonElement: JsonElement): Dashboard.DeepLink.Card? =
        try {
            jsonElement.asJsonObject.run click@{
                if (get("tag").stringOrNull() != "Card") return@click null
                Dashboard.DeepLink.Card(Dashboard.DeepLink.CardType.jsonReader(get("type"))!!)
            }
        } catch (e: Exception) {
            // Covers both non-object input and a type reader that yields null, and returns null
            // for each.
            null
        }
}
