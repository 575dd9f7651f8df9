package com.evrovia.allpointsrewards.model

/** A catalog reward programme: the user's points in it, its items, its barcode and links. */
data class CatalogRewardsResponse(
    val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val status: String? = null,
    val expiration: String? = null,
    val pointsAccrued: Double? = null,
    val pointsAccruedMessage: String? = null,
    val withinClaimRadius: Boolean? = null,
    val media: List<Media?>? = null,
    val barcodeItem: BarcodeItem? = null,
    val links: List<Link?>? = null,
    val rewardItems: List<CatalogRewardItem?>? = null
) : ServerResponse() {

    /** An image (type "image") or other media of a reward. */
    data class Media(val type: String? = null, val url: String? = null)

    /** The programme's barcode; shown only when [display] is true, else [availabilityMessage] says why not. */
    data class BarcodeItem(
        val description: String? = null,
        val display: Boolean? = null,
        val type: String? = null,
        val value: String? = null,
        val availabilityMessage: String? = null
    )

    /** A web page about the programme. */
    data class Link(val label: String? = null, val url: String? = null)
}
