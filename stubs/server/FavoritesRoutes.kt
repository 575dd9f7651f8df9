package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Places, deals, rewards, favourites, claims and check-ins. */
fun StubServer.favoritesRoutes() {
    route("POST", "PlacesService.svc/GetPlacesNearBy", ::placesNearBy)
    route("POST", "CheckInService.svc/ValidateCheckInLocation") { request -> withAccount(request) { validateCheckIn(it, request.json) ?: ok(JsonObject()) } }
    route("POST", "CheckInService.svc/CheckInPlace") { request -> withAccount(request) { checkInPlace(it, request.json) } }
    route("POST", "ClaimsService.svc/PostClaim") { request -> withAccount(request) { postClaim(it, request.json) } }
    // The favourite places list is posted to the base URL itself, named by the body's apiTag.
    route("POST", "", ::placesByTag)
    route("POST", "PlacesService.svc/GetFeaturedPlaces", ::featuredPlaces)
    route("POST", "PlacesService.svc/AddFavoritePlace") { setFavorite(it, "favoritePlaces", "placeId", "places", true) }
    route("POST", "PlacesService.svc/RemoveFavoritePlace") { setFavorite(it, "favoritePlaces", "placeId", "places", false) }
    route("POST", "DealsService.svc/GetDealsByCategory", ::dealsByCategory)
    route("POST", "DealsService.svc/GetFavoriteDeals", ::favoriteDeals)
    route("POST", "DealsService.svc/AddFavoriteDeal") { setFavorite(it, "favoriteDeals", "dealId", "deals", true) }
    route("POST", "DealsService.svc/RemoveFavoriteDeal") { setFavorite(it, "favoriteDeals", "dealId", "deals", false) }
    route("POST", "RewardsService.svc/GetTypeWiseRewardList", ::typeWiseRewards)
    route("POST", "RewardsService.svc/GetRewards", ::myRewards)
    route("GET", "v2/places", ::v2Places)
    route("GET", "v2/deals", ::v2Deals)
}

private fun StubServer.placesNearBy(request: StubServer.Request): StubServer.Response {
    val body = request.json
    val latitude = body["latitude"].asString.toDouble()
    val longitude = body["longitude"].asString.toDouble()
    val radius = data["nearbyRadiusMiles"].asDouble
    val places = JsonArray()
    list("places").map { it.asJsonObject }
        .map { it to StubServer.milesBetween(latitude, longitude, it["latitude"].asString.toDouble(), it["longitude"].asString.toDouble()) }
        .filter { it.second <= radius }
        .sortedBy { it.second }
        .forEach { (place, miles) -> places.add(place.deepCopy().apply { addProperty("distance", "%.1f".format(miles)) }) }
    if (places.size() == 0) return failure("ERR-001", "There are no places near you.")
    return ok(JsonObject().apply { add("places", places) })
}

private fun JsonObject.string(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

private fun StubServer.place(placeId: String?): JsonObject? =
    list("places").map { it.asJsonObject }.firstOrNull { it.string("placeId") == placeId }

private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

private fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

/** Null when the account may check in at the body's place from where it is; else the failure to answer. */
private fun StubServer.validateCheckIn(account: JsonObject, body: JsonObject): StubServer.Response? {
    val place = place(body.string("placeId")) ?: return failure("ERR-002", "This place is not taking check-ins.")
    val miles = StubServer.milesBetween(
        body.string("latitude")!!.toDouble(), body.string("longitude")!!.toDouble(),
        place.string("latitude")!!.toDouble(), place.string("longitude")!!.toDouble()
    )
    val allowance = data["checkInRadiusMiles"].asDouble + (body.string("accuracy")?.toDoubleOrNull() ?: 0.0) / 1609.344
    if (miles > allowance) return failure("ERR-003", "You need to be at ${place.string("placeName")} to check in.")
    val already = list("checkIns").map { it.asJsonObject }.any {
        it["loginId"].asLong == account["loginId"].asLong && it.string("placeId") == place.string("placeId") && it.string("date") == today()
    }
    if (already) return failure("ERR-004", "You have already checked in at ${place.string("placeName")} today.")
    return null
}

private fun StubServer.checkInPlace(account: JsonObject, body: JsonObject): StubServer.Response {
    validateCheckIn(account, body)?.let { return it }
    val place = place(body.string("placeId"))!!
    val points = place.get("checkInPoints")?.asInt ?: data["checkInPoints"].asInt
    list("checkIns").add(JsonObject().apply {
        addProperty("loginId", account["loginId"].asLong)
        addProperty("placeId", place.string("placeId"))
        addProperty("date", today())
        addProperty("points", points)
    })
    val total = list("checkIns").map { it.asJsonObject }.filter { it["loginId"].asLong == account["loginId"].asLong }.sumOf { it["points"].asInt }
    return ok(JsonObject().apply {
        addProperty("placeName", place.string("placeName"))
        addProperty("message", "You checked in at ${place.string("placeName")} and earned $points points.")
        addProperty("pointsEarned", points)
        addProperty("totalPoints", total)
    })
}

/** Records a claim of a claimable offer (a catalog reward's: of one of its items) and answers with its coupon. */
private fun StubServer.postClaim(account: JsonObject, body: JsonObject): StubServer.Response {
    val offerType = body.string("offerType")
    val offerId = body.string("offerId")
    val catalogId = body.string("catalogId")
    val offer = list("claimOffers").map { it.asJsonObject }
        .firstOrNull { it.string("offerType") == offerType && it.string("offerId") == offerId && it.string("catalogId") == catalogId }
        ?: return failure("ERR-002", "This offer is no longer available.")
    val claims = list("claims")
    val loginId = account["loginId"].asLong
    if (offer.get("oneTimeUse")?.asBoolean == true &&
        claims.map { it.asJsonObject }.any { it["loginId"].asLong == loginId && it.string("offerType") == offerType && it.string("offerId") == offerId && it.string("catalogId") == catalogId }
    ) return failure("ERR-003", "You have already claimed this offer.")
    val claimNumber = claims.size() + 1
    val serverTime = now()
    claims.add(JsonObject().apply {
        addProperty("claimId", claimNumber)
        addProperty("loginId", loginId)
        addProperty("offerType", offerType)
        addProperty("offerId", offerId)
        addProperty("catalogId", catalogId)
        addProperty("rewardEarnedId", body.string("rewardEarnedId"))
        addProperty("latitude", body.string("latitude"))
        addProperty("longitude", body.string("longitude"))
        addProperty("serverTime", serverTime)
    })
    return ok(JsonObject().apply {
        addProperty("title", offer.string("title"))
        addProperty("description", offer.string("description"))
        add("image", JsonObject().apply { addProperty("url", offer.string("image")) })
        add("barcodeItems", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("type", offer.string("barcodeType"))
                addProperty("value", offer.string("barcodeValue"))
            })
        })
        addProperty("claimTimeMinutes", offer["claimTimeMinutes"].asInt)
        addProperty("cashierInstructions", offer.string("cashierInstructions"))
        add("details", JsonObject().apply {
            addProperty("moreInfo", offer.string("moreInfo"))
            addProperty("finePrint", offer.string("finePrint"))
        })
        addProperty("serverTime", serverTime)
    })
}

// ---- favourites: places, deals and rewards per account ----

private fun StubServer.loginIdOf(request: StubServer.Request): Long? = request.basicAuth?.let { (email, password) ->
    list("accounts").map { it.asJsonObject }
        .firstOrNull { it.string("email").equals(email, ignoreCase = true) && it.string("password") == password }
        ?.get("loginId")?.asLong
}

private fun StubServer.favoriteIds(listName: String, idName: String, loginId: Long?): List<String> =
    list(listName).map { it.asJsonObject }.filter { it["loginId"].asLong == loginId }.mapNotNull { it.string(idName) }

/** The place as the places lists send it: with whether it is one of the user's favourites and, given a position, its miles from it. */
private fun StubServer.placeRow(place: JsonObject, favorites: List<String>, latitude: Double?, longitude: Double?) = place.deepCopy().apply {
    addProperty("isFavorite", place.string("placeId") in favorites)
    if (get("isOtherVendor") == null) addProperty("isOtherVendor", false)
    val miles = if (latitude != null && longitude != null)
        StubServer.milesBetween(latitude, longitude, place.string("latitude")!!.toDouble(), place.string("longitude")!!.toDouble())
    else null
    addProperty("distance", miles?.let { "%.1f".format(Locale.US, it) } ?: "-1")
}

private fun JsonObject.coordinate(vararg names: String): Double? = names.firstNotNullOfOrNull { string(it)?.toDoubleOrNull() }

/** The places list the body's apiTag names: "MyFavoritePlaces", the user's favourite places. */
private fun StubServer.placesByTag(request: StubServer.Request): StubServer.Response {
    val body = request.json
    if (body.string("apiTag") != "MyFavoritePlaces") return error(404, "No such list")
    return withAccount(request) { account ->
        val favorites = favoriteIds("favoritePlaces", "placeId", account["loginId"].asLong)
        if (favorites.isEmpty()) return@withAccount failure("ERR-001", "You have no favorite places yet.")
        val places = JsonArray()
        list("places").map { it.asJsonObject }.filter { it.string("placeId") in favorites }
            .forEach { places.add(placeRow(it, favorites, body.coordinate("latitude"), body.coordinate("longitude"))) }
        ok(JsonObject().apply { add("places", places) })
    }
}

/** The featured places, nearest first when the body gives a position. */
private fun StubServer.featuredPlaces(request: StubServer.Request): StubServer.Response {
    val body = request.json
    val latitude = body.coordinate("latitude")
    val longitude = body.coordinate("longitude")
    val favorites = favoriteIds("favoritePlaces", "placeId", loginIdOf(request))
    val rows = list("places").map { it.asJsonObject }.filter { it.get("featured")?.asBoolean == true }
        .map { placeRow(it, favorites, latitude, longitude) }
        .sortedBy { it.string("distance")!!.toDouble().let { d -> if (d < 0) Double.MAX_VALUE else d } }
    if (rows.isEmpty()) return failure("ERR-001", "There are no featured places.")
    return ok(JsonObject().apply { add("places", JsonArray().apply { rows.forEach(::add) }) })
}

/** Adds or removes one of the user's favourites (a place or a deal). */
private fun StubServer.setFavorite(request: StubServer.Request, listName: String, idName: String, known: String, add: Boolean) =
    withAccount(request) { account ->
        val id = request.json.string(idName)
        if (list(known).none { it.asJsonObject.string(idName) == id }) return@withAccount failure("ERR-002", "This item no longer exists.")
        val loginId = account["loginId"].asLong
        val favorites = list(listName)
        favorites.removeAll { it.asJsonObject["loginId"].asLong == loginId && it.asJsonObject.string(idName) == id }
        if (add) favorites.add(JsonObject().apply { addProperty("loginId", loginId); addProperty(idName, id) })
        ok(JsonObject())
    }

/** A deal as the deal lists send it, with whether it is one of the user's favourites. */
private fun dealRow(deal: JsonObject, favorites: List<String>) = deal.deepCopy().apply {
    addProperty("isFavorite", deal.string("dealId") in favorites)
}

/** The miles from the position to the nearest place of the deal, for ordering; none without a position. */
private fun StubServer.dealMiles(deal: JsonObject, latitude: Double?, longitude: Double?): Double {
    if (latitude == null || longitude == null) return 0.0
    val placeIds = deal.getAsJsonArray("placeIds")?.map { it.asString }.orEmpty()
    return list("places").map { it.asJsonObject }.filter { it.string("placeId") in placeIds }
        .minOfOrNull { StubServer.milesBetween(latitude, longitude, it.string("latitude")!!.toDouble(), it.string("longitude")!!.toDouble()) }
        ?: Double.MAX_VALUE
}

private fun StubServer.dealsByCategory(request: StubServer.Request): StubServer.Response {
    val body = request.json
    val latitude = body.coordinate("ClientLatitude", "latitude")
    val longitude = body.coordinate("ClientLongitude", "longitude")
    val favorites = favoriteIds("favoriteDeals", "dealId", loginIdOf(request))
    val deals = list("deals").map { it.asJsonObject }.filter { it.string("categoryId") == body.string("categoryId") }
        .sortedBy { dealMiles(it, latitude, longitude) }
    if (deals.isEmpty()) return failure("ERR-001", "There are no deals in this category near you.")
    return ok(JsonObject().apply { add("deals", JsonArray().apply { deals.forEach { add(dealRow(it, favorites)) } }) })
}

private fun StubServer.favoriteDeals(request: StubServer.Request) = withAccount(request) { account ->
    val body = request.json
    val favorites = favoriteIds("favoriteDeals", "dealId", account["loginId"].asLong)
    if (favorites.isEmpty()) return@withAccount failure("ERR-001", "You have no favorite deals yet.")
    val deals = list("deals").map { it.asJsonObject }.filter { it.string("dealId") in favorites }
        .sortedBy { dealMiles(it, body.coordinate("latitude"), body.coordinate("longitude")) }
    ok(JsonObject().apply { add("deals", JsonArray().apply { deals.forEach { add(dealRow(it, favorites)) } }) })
}

/** A reward as the reward lists send it, with the user's progress towards it. */
private fun StubServer.rewardRow(reward: JsonObject, loginId: Long) = reward.deepCopy().apply {
    val progress = list("rewardProgress").map { it.asJsonObject }
        .firstOrNull { it["loginId"].asLong == loginId && it.string("rewardId") == reward.string("rewardId") }
    addProperty("earnStatus", progress?.string("earnStatus") ?: "0")
    addProperty("earnStatusMessage", progress?.string("earnStatusMessage") ?: "Not started yet")
    addProperty("earnedRewardId", progress?.string("earnedRewardId"))
    if (loginId > 0) addProperty("loyaltyConsumerId", loginId.toString())
}

/**
 * The rewards of one type for the retailer the body names in Deviceid (Base64), grouped by
 * programme; with the progress of the user the request names, if any.
 */
private fun StubServer.typeWiseRewards(request: StubServer.Request): StubServer.Response {
    val loginId = loginIdOf(request) ?: -1L
    val body = request.json
    val retailerId = body.string("Deviceid")?.let { String(Base64.getDecoder().decode(it)) }
    val rewards = list("rewards").map { it.asJsonObject }
        .filter { it.string("rewardType") == body.string("RewardType") && (retailerId == null || it.string("programRetailerId") == retailerId) }
    if (rewards.isEmpty()) return failure("ERR-001", "There are no rewards here yet.")
    val groups = JsonArray()
    rewards.groupBy { it.string("programRetailerId") }.forEach { (programRetailerId, items) ->
        groups.add(JsonObject().apply {
            addProperty("groupName", items.first().string("programName"))
            addProperty("programRetailerId", programRetailerId)
            add("rewardItems", JsonArray().apply { items.forEach { add(rewardRow(it, loginId)) } })
        })
    }
    return ok(JsonObject().apply { add("rewardGroups", groups) })
}

/** The user's rewards in the programme the body names. */
private fun StubServer.myRewards(request: StubServer.Request) = withAccount(request) { account ->
    val programRetailerId = request.json.string("programRetailerId")
    val rewards = list("rewards").map { it.asJsonObject }.filter { it.string("programRetailerId") == programRetailerId }
    if (rewards.isEmpty()) return@withAccount failure("ERR-001", "This programme has no rewards for you yet.")
    ok(JsonObject().apply { add("rewardItems", JsonArray().apply { rewards.forEach { add(rewardRow(it, account["loginId"].asLong)) } }) })
}

// ---- v2: places near a point and their deals by category ----

/**
 * The places within the query's distance (meters) of its latLng ("latitude,longitude"), nearest
 * first, up to its limit and of its status if given (a place without one is Active); each with its
 * mobile-ID support flag.
 */
private fun StubServer.v2Places(request: StubServer.Request): StubServer.Response {
    val (latitude, longitude) = request.query("latLng")!!.split(",").map { it.toDouble() }
    val meters = request.query("distance")!!.toDouble()
    val places = list("places").map { it.asJsonObject }
        .map { it to StubServer.milesBetween(latitude, longitude, it.string("latitude")!!.toDouble(), it.string("longitude")!!.toDouble()) * 1609.344 }
        .filter { (place, distance) -> distance <= meters && request.query("status").let { it == null || it == (place.string("status") ?: "Active") } }
        .sortedBy { it.second }
        .take(request.query("limit")?.toInt() ?: Int.MAX_VALUE)
    return ok(JsonArray().apply {
        places.forEach { (place, _) ->
            add(JsonObject().apply {
                addProperty("id", place.string("placeId"))
                addProperty("status", place.string("status") ?: "Active")
                place.get("supportsMobileId")?.let { add("supportsMobileId", it) }
            })
        }
    })
}

/** The deals of the query's place in any of its categories, with whether each is one of the user's favourites. */
private fun StubServer.v2Deals(request: StubServer.Request): StubServer.Response {
    val categories = request.queryAll("categories")
    val favorites = favoriteIds("favoriteDeals", "dealId", loginIdOf(request))
    return ok(JsonArray().apply {
        list("deals").map { it.asJsonObject }
            .filter { deal ->
                deal.getAsJsonArray("placeIds").any { it.asString == request.query("placeId") } &&
                    deal.getAsJsonArray("dealCategories")?.any { it.asString in categories } == true
            }
            .forEach { deal ->
                add(JsonObject().apply {
                    addProperty("id", deal.string("dealId"))
                    add("images", JsonArray().apply { deal.string("imageName")?.let(::add) })
                    addProperty("isFavorite", deal.string("dealId") in favorites)
                })
            }
    })
}
