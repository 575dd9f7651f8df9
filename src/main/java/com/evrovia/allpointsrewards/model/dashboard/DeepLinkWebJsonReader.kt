/*
 * Reads a Web deep link from a Gson object tagged Web, taking the url field rather than an id.
 */
package com.evrovia.allpointsrewards.model.dashboard

import com.google.gson.JsonElement

internal object DeepLinkWebJsonReader : Function1<JsonElement, Dashboard.DeepLink.Web?> {
    override fun invoke(jsonElement: JsonElement): Dashboard.DeepLink.Web? =
        try {
            jsonElement.asJsonObject.run click@{
                if (get("tag").stringOrNull() != "Web") return@click null
                // A null url throws here and the function yields null.
                Dashboard.DeepLink.Web(get("url").stringOrNull()!!)
            }
        } catch (e: Exception) {
            null
        }
}
