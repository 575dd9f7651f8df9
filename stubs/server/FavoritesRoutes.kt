package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Places, deals, rewards, favourites, claims and check-ins. */
fun StubServer.favoritesRoutes() {
    route("POST", "PlacesService.svc/GetPlacesNearBy", ::placesNearBy)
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
