package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Base64

/**
 * Places (near a searched area, by deal, by reward, one place), deals (by category, by place, one
 * deal, the user's favourites), rewards (programme summary, by place, of a programme, one reward)
 * and the user's favourite places and deals, kept on the account ("favoritePlaceIds",
 * "favoriteDealIds").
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
        placesAnswer(request, placesWithIds(reward.ids("placeIds")))
    }
    route("POST", "PlacesService.svc/GetPlaceDetails") { request ->
        val place = item("places", "placeId", request.json.text("placeId")) ?: return@route failure("ERR-004", "This place could not be found.")
        ok(placeFor(place, account(request), request.json.point()))
    }
    route("POST", "PlacesService.svc/AddFavoritePlace") { request -> toggleFavorite(request, "favoritePlaceIds", "places", "placeId", true) }
    route("POST", "PlacesService.svc/RemoveFavoritePlace") { request -> toggleFavorite(request, "favoritePlaceIds", "places", "placeId", false) }

    route("POST", "DealsService.svc/GetDealsByCategory") { request ->
        val category = request.json.text("categoryId")
        dealsAnswer(request, list("deals").map { it.asJsonObject }.filter { it.text("categoryId") == category })
    }
    route("POST", "DealsService.svc/GetDealsByPlaceId") { request ->
        val placeId = request.json.text("placeId")
        dealsAnswer(request, list("deals").map { it.asJsonObject }.filter { placeId in it.ids("placeIds") })
    }
    route("POST", "DealsService.svc/GetDealDetails") { request ->
        val deal = item("deals", "dealId", request.json.text("dealId")) ?: return@route failure("ERR-002", "This deal is no longer offered.")
        ok(dealFor(deal, account(request)))
    }
    route("POST", "DealsService.svc/GetFavoriteDeals") { request ->
        withAccount(request) { account ->
            dealsAnswer(request, list("deals").map { it.asJsonObject }.filter { it.text("dealId") in account.ids("favoriteDealIds") })
        }
    }
    route("POST", "DealsService.svc/AddFavoriteDeal") { request -> toggleFavorite(request, "favoriteDealIds", "deals", "dealId", true) }
    route("POST", "DealsService.svc/RemoveFavoriteDeal") { request -> toggleFavorite(request, "favoriteDealIds", "deals", "dealId", false) }

    route("POST", "RewardsService.svc/GetRewardSummary", ::rewardSummary)
    route("POST", "RewardsService.svc/GetRewardListByPlaceId") { request ->
        val placeId = request.json.text("placeId")
        rewardGroups(request, list("rewards").map { it.asJsonObject }.filter { placeId in it.ids("placeIds") })
    }
    route("POST", "RewardsService.svc/GetTypeWiseRewardList") { request ->
        // The app retailer comes Base64-encoded in Deviceid; without one, every programme's rewards.
        val retailerId = request.json.text("Deviceid")?.let { String(Base64.getDecoder().decode(it)) }
        rewardGroups(request, list("rewards").map { it.asJsonObject }.filter { retailerId == null || it.text("programRetailerId") == retailerId })
    }
    route("POST", "RewardsService.svc/GetRewards") { request ->
        withAccount(request) { account ->
            val programId = request.json.text("programRetailerId")
            val items = JsonArray()
            list("rewards").map { it.asJsonObject }.filter { it.text("programRetailerId") == programId }
                .forEach { items.add(rewardFor(it, account)) }
            ok(JsonObject().apply { add("rewardItems", items) })
        }
    }
    route("POST", "RewardsService.svc/GetRewardDetails") { request ->
        val reward = item("rewards", "rewardId", request.json.text("rewardId")) ?: return@route failure("ERR-003", "This reward is no longer offered.")
        ok(rewardFor(reward, account(request)).apply {
            get("earnedRewardId")?.let { add("rewardEarnedId", it) }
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

/** The account the request's Basic authorization names, or null. */
private fun StubServer.account(request: StubServer.Request): JsonObject? {
    val (email, password) = request.basicAuth ?: return null
    return list("accounts").map { it.asJsonObject }.firstOrNull {
        it["email"].asString.equals(email, ignoreCase = true) && it["password"].asString == password
    }
}

private fun StubServer.placesWithIds(ids: List<String>) = list("places").map { it.asJsonObject }.filter { it.text("placeId") in ids }

/** A place as the app gets it: its distance from [from] in miles ("-1" unknown), whether it is the account's favourite. */
private fun StubServer.placeFor(place: JsonObject, account: JsonObject?, from: Pair<Double, Double>?): JsonObject =
    place.deepCopy().apply {
        if (!has("isOtherVendor")) addProperty("isOtherVendor", false)
        addProperty("isFavorite", account != null && place.text("placeId") in account.ids("favoritePlaceIds"))
        val miles = from?.let { (lat, lng) ->
            StubServer.milesBetween(lat, lng, place.text("latitude")!!.toDouble(), place.text("longitude")!!.toDouble())
        }
        addProperty("distance", miles?.let { "%.1f".format(java.util.Locale.US, it) } ?: "-1")
    }

private fun StubServer.placesAnswer(request: StubServer.Request, places: List<JsonObject>, center: Pair<Double, Double>? = null): StubServer.Response {
    val from = center ?: request.json.point()
    val account = account(request)
    val answer = JsonArray()
    places.map { placeFor(it, account, from) }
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

private fun StubServer.dealFor(deal: JsonObject, account: JsonObject?): JsonObject = deal.deepCopy().apply {
    remove("placeIds")
    remove("categoryId")
    addProperty("isFavorite", account != null && deal.text("dealId") in account.ids("favoriteDealIds"))
}

private fun StubServer.dealsAnswer(request: StubServer.Request, deals: List<JsonObject>): StubServer.Response {
    val account = account(request)
    val answer = JsonArray()
    deals.forEach { answer.add(dealFor(it, account)) }
    return ok(JsonObject().apply { add("deals", answer) })
}

/** Adds or removes an id in one of the account's favourite lists; unknown ids are refused. */
private fun StubServer.toggleFavorite(request: StubServer.Request, field: String, listName: String, key: String, add: Boolean): StubServer.Response =
    withAccount(request) { account ->
        val id = request.json.text(key)
        if (item(listName, key, id) == null) return@withAccount failure("ERR-006", "This item can no longer be a favorite.")
        val ids = account.getAsJsonArray(field) ?: JsonArray().also { account.add(field, it) }
        val present = ids.any { it.asString == id }
        if (add && !present) ids.add(id)
        if (!add && present) ids.remove(ids.first { it.asString == id })
        ok(JsonObject())
    }

/** A reward with the account's earn status in it, if it earned it. */
private fun StubServer.rewardFor(reward: JsonObject, account: JsonObject?): JsonObject = reward.deepCopy().apply {
    remove("placeIds")
    val earned = account?.let { acc ->
        list("earnedRewards").map { it.asJsonObject }
            .firstOrNull { it.text("email") == acc.text("email") && it.text("rewardId") == reward.text("rewardId") }
    }
    addProperty("earnStatus", earned?.text("earnStatus") ?: "0")
    addProperty("earnStatusMessage", earned?.text("earnStatusMessage") ?: "Keep earning")
    earned?.text("earnedRewardId")?.let { addProperty("earnedRewardId", it) }
}

private fun StubServer.rewardGroups(request: StubServer.Request, rewards: List<JsonObject>): StubServer.Response {
    val account = account(request)
    val groups = JsonArray()
    rewards.groupBy { it.text("programRetailerId") }.forEach { (retailerId, items) ->
        val program = item("rewardPrograms", "retailerId", retailerId)
        groups.add(JsonObject().apply {
            addProperty("groupName", program?.text("programName"))
            addProperty("programRetailerId", retailerId)
            add("rewardItems", JsonArray().apply { items.forEach { add(rewardFor(it, account)) } })
        })
    }
    return ok(JsonObject().apply { add("rewardGroups", groups) })
}

/**
 * The programmes with a place within the nearby radius of the request's location (every one when
 * it sends none), with the account's balance in each.
 */
private fun StubServer.rewardSummary(request: StubServer.Request): StubServer.Response {
    val account = account(request)
    val from = request.json.point()
    val radius = data["nearbyRadiusMiles"].asDouble
    val summary = JsonArray()
    list("rewardPrograms").map { it.asJsonObject }.filter { program ->
        from == null || list("rewards").map { it.asJsonObject }
            .filter { it.text("programRetailerId") == program.text("retailerId") }
            .flatMap { placesWithIds(it.ids("placeIds")) }
            .any { StubServer.milesBetween(from.first, from.second, it.text("latitude")!!.toDouble(), it.text("longitude")!!.toDouble()) <= radius }
    }.forEach { program ->
        summary.add(JsonObject().apply {
            addProperty("retailerId", program.text("retailerId"))
            addProperty("programName", program.text("programName"))
            val balance: JsonElement? = account?.let { program.getAsJsonObject("balances")?.get(it.text("email")) }
            balance?.let { add("pointsBalance", it) }
        })
    }
    return ok(JsonObject().apply {
        addProperty("isLoyaltyProgramPresent", summary.size() > 0)
        add("rewardSummary", summary)
        addProperty("isLoyaltyIDAdded", account?.ids("loyaltyIds")?.isNotEmpty() == true)
    })
}
