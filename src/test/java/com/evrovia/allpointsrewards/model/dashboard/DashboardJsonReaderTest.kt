/*
 * Checks the dashboard JSON readers. An object with the right tag and fields must become the
 * matching Dashboard model. A reader must return null when the tag differs, a needed field is
 * missing or a value is unknown.
 */
package com.evrovia.allpointsrewards.model.dashboard

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DashboardJsonReaderTest {

    /**
     * Parses text into a Gson tree, which is the input every reader takes.
     */
    private fun json(text: String): JsonElement = JsonParser.parseString(text)

    private val image = """{"url":"banner.png"}"""
    /**
     * A Billboard with an image and a Deal deep link. It is reused inside the Carousel's content
     * array.
     */
    private val billboard = """{"tag":"Billboard","id":"b1","image":$image,"deepLink":{"tag":"Deal","id":"d1"}}"""

    @Test
    fun eachTagIsReadToItsModel() {
        assertEquals(
            Dashboard.Banner("a1", Dashboard.Image("banner.png")),
            BannerJsonReader(json("""{"tag":"Banner","id":"a1","image":$image}"""))
        )
        val expectedBillboard = Dashboard.Billboard("b1", Dashboard.Image("banner.png"), Dashboard.DeepLink.Deal("d1"))
        assertEquals(expectedBillboard, BillboardJsonReader(json(billboard)))
        // The Carousel's content element must read to the same Billboard as the object read on its
        // own.
        assertEquals(
            Dashboard.Carousel("c1", Dashboard.Carousel.Content(listOf(expectedBillboard))),
            CarouselJsonReader(json("""{"tag":"Carousel","id":"c1","content":[$billboard]}"""))
        )
        assertEquals(Dashboard.FeatureBar("f1"), FeatureBarJsonReader(json("""{"tag":"FeatureBar","id":"f1"}""")))

        val links = mapOf(
            """{"tag":"Card","type":"MobileId"}""" to Dashboard.DeepLink.Card(Dashboard.DeepLink.CardType.MobileId),
            """{"tag":"CatalogReward","id":"r9"}""" to Dashboard.DeepLink.CatalogReward("r9"),
            """{"tag":"Deal","id":"d2"}""" to Dashboard.DeepLink.Deal("d2"),
            """{"tag":"Place","id":"p3"}""" to Dashboard.DeepLink.Place("p3"),
            """{"tag":"Reward","id":"w4"}""" to Dashboard.DeepLink.Reward("w4"),
            """{"tag":"Web","url":"https://example.test/"}""" to Dashboard.DeepLink.Web("https://example.test/")
        )
        // A single function, Dashboard.DeepLink.jsonReader, must read all six link kinds by their
        // tag.
        links.forEach { (text, link) -> assertEquals(link, Dashboard.DeepLink.jsonReader(json(text))) }
    }

    @Test
    fun wrongTagOrMissingFieldGivesNull() {
        assertNull(BannerJsonReader(json("""{"tag":"Billboard","id":"a1","image":$image}""")))
        assertNull(BannerJsonReader(json("""{"tag":"Banner","image":$image}""")))
        // A Billboard without deepLink gives null, while a Banner needs no link.
        assertNull(BillboardJsonReader(json("""{"tag":"Billboard","id":"b1","image":$image}""")))
        assertNull(CarouselJsonReader(json("""{"tag":"Carousel","id":"c1"}""")))
        assertNull(FeatureBarJsonReader(json("""{"tag":"FeatureBar"}""")))
        // Web needs url, and an id in its place does not count.
        assertNull(DeepLinkWebJsonReader(json("""{"tag":"Web","id":"x"}""")))
        // A Card whose type is not a known CardType gives null.
        assertNull(DeepLinkCardJsonReader(json("""{"tag":"Card","type":"Unknown"}""")))
        // An unknown tag gives null rather than an exception.
        assertNull(Dashboard.DeepLink.jsonReader(json("""{"tag":"Nowhere","id":"x"}""")))
    }
}
