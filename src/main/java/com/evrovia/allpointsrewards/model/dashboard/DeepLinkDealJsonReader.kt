/*
 * Reads a Deal deep link holding one id from a Gson object whose tag is exactly Deal.
 */
package com.evrovia.allpointsrewards.model.dashboard

import com.google.gson.JsonElement

internal object DeepLinkDealJsonReader : Function1<JsonElement, Dashboard.DeepLink.Deal?> {
    override fun invoke(jsonElement: JsonElement): Dashboard.DeepLink.Deal? =
        try {
            jsonElement.asJsonObject.run click@{
                // The tag comparison is case-sensitive, so any other tag gives null.
                if (get("tag").stringOrNull() != "Deal") return@click null
                Dashboard.DeepLink.Deal(get("id").stringOrNull()!!)
            }
        } catch (e: Exception) {
            null
        }
}
