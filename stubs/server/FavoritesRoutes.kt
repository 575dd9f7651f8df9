package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Places, deals, rewards, favourites, claims and check-ins. */
fun StubServer.favoritesRoutes() {
    route("POST", "PlacesService.svc/GetPlacesNearBy", ::placesNearBy)
    route("POST", "CheckInService.svc/ValidateCheckInLocation") { request -> withAccount(request) { validateCheckIn(it, request.json) ?: ok(JsonObject()) } }
    route("POST", "CheckInService.svc/CheckInPlace") { request -> withAccount(request) { checkInPlace(it, request.json) } }
    route("POST", "ClaimsService.svc/PostClaim") { request -> withAccount(request) { postClaim(it, request.json) } }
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

/** Records a claim of a claimable offer and answers with its coupon. */
private fun StubServer.postClaim(account: JsonObject, body: JsonObject): StubServer.Response {
    val offerType = body.string("offerType")
    val offerId = body.string("offerId")
    val offer = list("claimOffers").map { it.asJsonObject }
        .firstOrNull { it.string("offerType") == offerType && it.string("offerId") == offerId }
        ?: return failure("ERR-002", "This offer is no longer available.")
    val claims = list("claims")
    val loginId = account["loginId"].asLong
    if (offer.get("oneTimeUse")?.asBoolean == true &&
        claims.map { it.asJsonObject }.any { it["loginId"].asLong == loginId && it.string("offerType") == offerType && it.string("offerId") == offerId }
    ) return failure("ERR-003", "You have already claimed this offer.")
    val claimNumber = claims.size() + 1
    val serverTime = now()
    claims.add(JsonObject().apply {
        addProperty("claimId", claimNumber)
        addProperty("loginId", loginId)
        addProperty("offerType", offerType)
        addProperty("offerId", offerId)
        addProperty("catalogId", body.string("catalogId"))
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
