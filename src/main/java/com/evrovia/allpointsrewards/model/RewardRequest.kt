package com.evrovia.allpointsrewards.model

/**
 * JSON body of the RewardsService posts: the reward summary sends [latitude] and [longitude]; the
 * type-wise reward list sends [RewardType], [AuthToken], [ClientLatitude], [ClientLongitude] and the
 * encoded retailer id in [Deviceid] (the service spells these with capitals).
 */
data class RewardRequest(
    val latitude: String? = null,
    val longitude: String? = null,
    val RewardType: String? = null,
    val AuthToken: String? = null,
    val ClientLatitude: String? = null,
    val ClientLongitude: String? = null,
    val Deviceid: String? = null
)
