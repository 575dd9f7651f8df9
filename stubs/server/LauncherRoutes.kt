package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Places (near a searched area, by deal, by reward, one place), deals (by place, one deal) and
 * rewards (the programmes near the user, by place, one reward). Favourites ("favoritePlaces",
 * "favoriteDeals") and reward progress ("rewardProgress") are the favourites area's data, per
 * login id; a reward can be used at its programme's places ("rewardPrograms").
 */
fun StubServer.launcherRoutes() {
    route("POST", "PlacesService.svc/AutocompletePlaces", ::autocompletePlaces)
    route("POST", "PlacesService.svc/SearchPlaces", ::searchPlaces)
    route("POST", "PlacesService.svc/GetPlacesByDealId") { request ->
        val deal = item("deals", "dealId", request.json.text("dealId")) ?: return@route failure("ERR-002", "This deal is no longer offered.")
        placesAnswer(request, placesWithIds(deal.ids("placeIds")))
    }
    route("POST", "PlacesService.svc/GetPlacesByRewardId") { request ->
        val reward = item("rewards", "rewardId", request.json.text("rewardId")) ?: return@route failure("ERR-003", "This reward is no longer offered.")
        placesAnswer(request, placesWithIds(programPlaceIds(reward)))
    }
    route("POST", "PlacesService.svc/GetPlaceDetails") { request ->
        val place = item("places", "placeId", request.json.text("placeId")) ?: return@route failure("ERR-004", "This place could not be found.")
        ok(placeFor(place, loginId(request), request.json.point()))
    }
    route("POST", "DealsService.svc/GetDealsByPlaceId") { request ->
        val placeId = request.json.text("placeId")
        dealsAnswer(request, list("deals").map { it.asJsonObject }.filter { placeId in it.ids("placeIds") })
    }
    route("POST", "DealsService.svc/GetDealDetails") { request ->
        val deal = item("deals", "dealId", request.json.text("dealId")) ?: return@route failure("ERR-002", "This deal is no longer offered.")
        ok(dealFor(deal, loginId(request)))
    }
    route("POST", "RewardsService.svc/GetRewardSummary", ::rewardSummary)
    route("POST", "RewardsService.svc/GetRewardListByPlaceId") { request ->
        val placeId = request.json.text("placeId")
        rewardGroups(request, list("rewards").map { it.asJsonObject }.filter { placeId in programPlaceIds(it) })
    }
    route("POST", "RewardsService.svc/GetRewardDetails") { request ->
        val reward = item("rewards", "rewardId", request.json.text("rewardId")) ?: return@route failure("ERR-003", "This reward is no longer offered.")
        ok(rewardFor(reward, loginId(request)).apply {
            get("earnedRewardId")?.takeUnless { it.isJsonNull }?.let { add("rewardEarnedId", it) }
        })
    }
}

private fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

private fun JsonObject.ids(name: String): List<String> = getAsJsonArray(name)?.map { it.asString }.orEmpty()

/** The request's latitude and longitude (under either spelling), if it sends them. */
private fun JsonObject.point(): Pair<Double, Double>? {
    val lat = (text("latitude") ?: text("ClientLatitude"))?.toDoubleOrNull() ?: return null
    val lng = (text("longitude") ?: text("ClientLongitude"))?.toDoubleOrNull() ?: return null
    return lat to lng
}

private fun StubServer.item(listName: String, key: String, id: String?): JsonObject? =
    list(listName).map { it.asJsonObject }.firstOrNull { it.text(key) == id }

/** The login id of the account the request's Basic authorization names, or null. */
private fun StubServer.loginId(request: StubServer.Request): Long? {
    val (email, password) = request.basicAuth ?: return null
    return list("accounts").map { it.asJsonObject }.firstOrNull {
        it["email"].asString.equals(email, ignoreCase = true) && it["password"].asString == password
    }?.get("loginId")?.asLong
}

private fun StubServer.favoriteIds(listName: String, key: String, loginId: Long?): List<String> =
    list(listName).map { it.asJsonObject }.filter { loginId != null && it["loginId"].asLong == loginId }.mapNotNull { it.text(key) }

/** The places of the programme that a reward belongs to. */
private fun StubServer.programPlaceIds(reward: JsonObject): List<String> =
    item("rewardPrograms", "retailerId", reward.text("programRetailerId"))?.ids("placeIds").orEmpty()

private fun StubServer.placesWithIds(ids: List<String>) = list("places").map { it.asJsonObject }.filter { it.text("placeId") in ids }

/** A place as the app gets it: its distance from [from] in miles ("-1" unknown), whether it is the account's favourite. */
private fun StubServer.placeFor(place: JsonObject, loginId: Long?, from: Pair<Double, Double>?): JsonObject =
    place.deepCopy().apply {
        if (!has("isOtherVendor")) addProperty("isOtherVendor", false)
        addProperty("isFavorite", place.text("placeId") in favoriteIds("favoritePlaces", "placeId", loginId))
        val miles = from?.let { (lat, lng) ->
            StubServer.milesBetween(lat, lng, place.text("latitude")!!.toDouble(), place.text("longitude")!!.toDouble())
        }
        addProperty("distance", miles?.let { "%.1f".format(java.util.Locale.US, it) } ?: "-1")
    }

private fun StubServer.placesAnswer(request: StubServer.Request, places: List<JsonObject>, center: Pair<Double, Double>? = null): StubServer.Response {
    val from = center ?: request.json.point()
    val loginId = loginId(request)
    val answer = JsonArray()
    places.map { placeFor(it, loginId, from) }
        .sortedBy { it.text("distance")!!.toDouble().let { d -> if (d < 0) Double.MAX_VALUE else d } }
        .forEach { answer.add(it) }
    return ok(JsonObject().apply {
        add("places", answer)
        center?.let { (lat, lng) -> add("cityCenter", JsonObject().apply { addProperty("latitude", lat); addProperty("longitude", lng) }) }
    })
}

private fun StubServer.autocompletePlaces(request: StubServer.Request): StubServer.Response {
    val query = request.json.text("query").orEmpty().trim()
    val predictions = JsonArray()
    list("searchAreas").map { it.asJsonObject }
        .filter { query.isNotEmpty() && it.text("description")!!.contains(query, ignoreCase = true) }
        .forEach { area -> predictions.add(JsonObject().apply {
            addProperty("description", area.text("description"))
            addProperty("reference", area.text("reference"))
        }) }
    return ok(JsonObject().apply { add("predictions", predictions) })
}

/** The places within the nearby radius of a searched area's centre, which comes back as the city centre. */
private fun StubServer.searchPlaces(request: StubServer.Request): StubServer.Response {
    val area = item("searchAreas", "reference", request.json.text("searchReference"))
        ?: return failure("ERR-005", "That place could not be found.")
    val center = area["latitude"].asDouble to area["longitude"].asDouble
    val radius = data["nearbyRadiusMiles"].asDouble
    val near = list("places").map { it.asJsonObject }.filter {
        StubServer.milesBetween(center.first, center.second, it.text("latitude")!!.toDouble(), it.text("longitude")!!.toDouble()) <= radius
    }
    if (near.isEmpty()) return failure("ERR-001", "There are no places near ${area.text("description")}.")
    return placesAnswer(request, near, center)
}

private fun StubServer.dealFor(deal: JsonObject, loginId: Long?): JsonObject = deal.deepCopy().apply {
    remove("placeIds")
    remove("categoryId")
    addProperty("isFavorite", deal.text("dealId") in favoriteIds("favoriteDeals", "dealId", loginId))
}

private fun StubServer.dealsAnswer(request: StubServer.Request, deals: List<JsonObject>): StubServer.Response {
    val loginId = loginId(request)
    val answer = JsonArray()
    deals.forEach { answer.add(dealFor(it, loginId)) }
    return ok(JsonObject().apply { add("deals", answer) })
}

/** A reward with the user's progress towards it. */
private fun StubServer.rewardFor(reward: JsonObject, loginId: Long?): JsonObject = reward.deepCopy().apply {
    val progress = list("rewardProgress").map { it.asJsonObject }
        .firstOrNull { loginId != null && it["loginId"].asLong == loginId && it.text("rewardId") == reward.text("rewardId") }
    addProperty("earnStatus", progress?.text("earnStatus") ?: "0")
    addProperty("earnStatusMessage", progress?.text("earnStatusMessage") ?: "Not started yet")
    progress?.text("earnedRewardId")?.let { addProperty("earnedRewardId", it) }
}

private fun StubServer.rewardGroups(request: StubServer.Request, rewards: List<JsonObject>): StubServer.Response {
    val loginId = loginId(request)
    val groups = JsonArray()
    rewards.groupBy { it.text("programRetailerId") }.forEach { (retailerId, items) ->
        val program = item("rewardPrograms", "retailerId", retailerId)
        groups.add(JsonObject().apply {
            addProperty("groupName", program?.text("programName"))
            addProperty("programRetailerId", retailerId)
            add("rewardItems", JsonArray().apply { items.forEach { add(rewardFor(it, loginId)) } })
        })
    }
    return ok(JsonObject().apply { add("rewardGroups", groups) })
}

/**
 * The programmes with a place within the nearby radius of the request's location (every one when
 * it sends none), with the user's balance in each.
 */
private fun StubServer.rewardSummary(request: StubServer.Request): StubServer.Response {
    val email = request.basicAuth?.first
    val loginId = loginId(request)
    val from = request.json.point()
    val radius = data["nearbyRadiusMiles"].asDouble
    val summary = JsonArray()
    list("rewardPrograms").map { it.asJsonObject }.filter { program ->
        from == null || placesWithIds(program.ids("placeIds"))
            .any { StubServer.milesBetween(from.first, from.second, it.text("latitude")!!.toDouble(), it.text("longitude")!!.toDouble()) <= radius }
    }.forEach { program ->
        summary.add(JsonObject().apply {
            addProperty("retailerId", program.text("retailerId"))
            addProperty("programName", program.text("programName"))
            if (loginId != null) program.getAsJsonObject("balances")?.get(email)?.let { add("pointsBalance", it) }
        })
    }
    return ok(JsonObject().apply {
        addProperty("isLoyaltyProgramPresent", summary.size() > 0)
        add("rewardSummary", summary)
        // A user with a balance in a programme has added its loyalty ID.
        addProperty("isLoyaltyIDAdded", loginId != null &&
            list("rewardPrograms").any { it.asJsonObject.getAsJsonObject("balances")?.has(email) == true })
    })
}
