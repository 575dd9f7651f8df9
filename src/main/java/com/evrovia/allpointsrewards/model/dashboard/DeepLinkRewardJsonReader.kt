/*
 * Reads a Reward deep link from a Gson object tagged Reward, using its id field.
 */
package com.evrovia.allpointsrewards.model.dashboard

import com.google.gson.JsonElement

internal object DeepLinkRewardJsonReader : Function1<JsonElement, Dashboard.DeepLink.Reward?> {
    override fun invoke(jsonElement: JsonElement): Dashboard.DeepLink.Reward? =
        try {
            jsonElement.asJsonObject.run click@{
                if (get("tag").stringOrNull() != "Reward") return@click null
                Dashboard.DeepLink.Reward(get("id").stringOrNull()!!)
            }
        } catch (e: Exception) {
            // Non-object input makes asJsonObject throw, and that also ends here as null.
            null
        }
}
