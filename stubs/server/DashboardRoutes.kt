package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Home: the items for a location, the user's reward totals, and the launch check. */
fun StubServer.dashboardRoutes() {
    route("POST", "DashboardService.svc/GetDashboard", ::dashboard)
    route("POST", "CommonService.svc/AppLaunch", ::appLaunch)
}

/**
 * Items with a "near" point show only within the nearby radius of the request's location (and
 * not when it sends none); the others always show. The totals are the logged-in account's points
 * in each reward, worked out as the reward's own screen does.
 */
private fun StubServer.dashboard(request: StubServer.Request): StubServer.Response {
    val body = request.json
    val latitude = body["latitude"]?.takeUnless { it.isJsonNull }?.asString?.toDouble()
    val longitude = body["longitude"]?.takeUnless { it.isJsonNull }?.asString?.toDouble()
    val radius = data["nearbyRadiusMiles"].asDouble
    val items = JsonArray()
    list("dashboardItems").map { it.asJsonObject }.filter { item ->
        val near = item["near"]?.asJsonObject ?: return@filter true
        latitude != null && longitude != null &&
            StubServer.milesBetween(latitude, longitude, near["latitude"].asDouble, near["longitude"].asDouble) <= radius
    }.forEach { items.add(it.deepCopy().apply { remove("near") }) }
    val account = request.basicAuth?.let { (email, password) ->
        list("accounts").map { it.asJsonObject }.firstOrNull {
            it["email"].asString.equals(email, ignoreCase = true) && it["password"].asString == password
        }
    }
    val totals = JsonArray()
    if (account != null) list("rewardStatuses").map { it.asJsonObject }.filter { it["email"].asString == account["email"].asString }
        .forEach { status ->
            val reward = list("catalogRewards").map { it.asJsonObject }.first { it["id"].asString == status["rewardId"].asString }
            totals.add(status.deepCopy().apply { remove("email"); addProperty("total", points(account, reward).toLong()) })
        }
    return ok(JsonObject().apply {
        add("items", items)
        add("rewardStatuses", totals)
    })
}

/** Asks an app older than the minimum version to update. */
private fun StubServer.appLaunch(request: StubServer.Request): StubServer.Response {
    val version = request.json["appVersion"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
    val launch = data["appLaunch"].asJsonObject
    val outdated = compareVersions(version, launch["minimumAppVersion"].asString) < 0
    return ok(JsonObject().apply {
        addProperty("quitApp", outdated)
        addProperty("messageToUser", if (outdated) launch["updateMessage"].asString else null)
    })
}

private fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (d != 0) return d
    }
    return 0
}
