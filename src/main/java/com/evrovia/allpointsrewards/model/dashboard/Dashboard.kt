package com.evrovia.allpointsrewards.model.dashboard

import com.google.gson.JsonElement

/** One item of the Home dashboard, as the server sends it: a JSON object named by its "tag". */
sealed class Dashboard {

    /** A reward programme whose totals the dashboard shows. */
    data class RewardStatus(val id: String, val rewardId: String)

    data class Banner(val id: String, val image: Image) : Dashboard()

    data class Billboard(val id: String, val image: Image, val deepLink: DeepLink) : Dashboard()

    data class Carousel(val id: String, val content: Content) : Dashboard() {
        data class Content(val billboards: List<Billboard>) {
            companion object {
                internal val reader: Function2<java.nio.ByteBuffer, ReadCursor, Any?> get() = contentReader

                val jsonReader: (JsonElement) -> Content? = { jsonElement ->
                    runCatching { Content(jsonElement.asJsonArray.mapNotNull(BillboardJsonReader)) }.getOrNull()
                }
            }
        }
    }

    data class FeatureBar(val id: String) : Dashboard()

    data class Image(val url: String) {
        companion object {
            internal val reader: Function2<java.nio.ByteBuffer, ReadCursor, Any?> get() = imageReader

            val jsonReader: (JsonElement) -> Image? = { jsonElement ->
                runCatching { Image(jsonElement.asJsonObject.get("url").stringOrNull()!!) }.getOrNull()
            }
        }
    }

    sealed class DeepLink {
        data class Card(val type: CardType) : DeepLink()
        data class CatalogReward(val id: String) : DeepLink()
        data class Deal(val id: String) : DeepLink()
        data class Place(val id: String) : DeepLink()
        data class Reward(val id: String) : DeepLink()
        data class Web(val url: String) : DeepLink()

        enum class CardType {
            RewardCard, MobileId;

            companion object {
                val jsonReader: (JsonElement) -> CardType? = { jsonElement ->
                    values().firstOrNull { it.name == jsonElement.stringOrNull() }
                }
            }
        }

        companion object {
            internal val reader: Function2<java.nio.ByteBuffer, ReadCursor, Any?> get() = deepLinkReader
            private val readers: List<(JsonElement) -> DeepLink?> = listOf(
                DeepLinkCardJsonReader, DeepLinkCatalogRewardJsonReader, DeepLinkDealJsonReader,
                DeepLinkPlaceJsonReader, DeepLinkRewardJsonReader, DeepLinkWebJsonReader
            )
            val jsonReader: (JsonElement) -> DeepLink? = { jsonElement ->
                readers.firstNotNullOfOrNull { it(jsonElement) }
            }
        }
    }

    companion object {
        private val readers: List<(JsonElement) -> Dashboard?> =
            listOf(BannerJsonReader, BillboardJsonReader, CarouselJsonReader, FeatureBarJsonReader)

        /** An item of any tag; null for an unknown tag or a missing field. */
        val jsonReader: (JsonElement) -> Dashboard? = { jsonElement ->
            readers.firstNotNullOfOrNull { it(jsonElement) }
        }
    }
}

/** What a reward programme's row shows: its name and the user's total. */
data class RewardStatusTotalEntity(val title: String?, val total: Any)

/** The string value of a JSON element, or null when the element is missing, JSON null or not a string. */
internal fun JsonElement?.stringOrNull(): String? =
    if (this != null && isJsonPrimitive && asJsonPrimitive.isString) asString else null
