package com.evrovia.allpointsrewards.model.dashboard

import h.b.c.l_2

internal object DeepLinkWebJsonReader : Function1<l_2, Dashboard.DeepLink.Web?> {
    override fun invoke(jsonElement: l_2): Dashboard.DeepLink.Web? =
        try {
            jsonElement.d().run click@{
                if (a("tag").stringOrNull() != "Web") return@click null
                // This variant reads "url", not "id"; a missing url throws at !! and yields null.
                Dashboard.DeepLink.Web(a("url").stringOrNull()!!)
            }
        } catch (e: Exception) {
            null
        }
}
