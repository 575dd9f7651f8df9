package com.evrovia.allpointsrewards.model.dashboard

import h.b.c.l_2

internal object DeepLinkCardJsonReader : Function1<l_2, Dashboard.DeepLink.Card?> {
    override fun invoke(jsonElement: l_2): Dashboard.DeepLink.Card? =
        try {
            jsonElement.d().run click@{
                if (a("tag").stringOrNull() != "Card") return@click null
                // A type the card-type reader rejects gives null, so !! throws and the catch
                // returns null.
                Dashboard.DeepLink.Card(Dashboard.DeepLink.CardType.jsonReader(a("type"))!!)
            }
        } catch (e: Exception) {
            null
        }
}
