/*
 * Stands in for the pay-at-pump processor (the "zipline" services), a payment service that can't
 * be had here. It takes no money: PIN login checks the PIN of the data's mobile-pay account, stores
 * and pumps come from the data, activating a pump records a transaction (no charge is made), cancel
 * ends it, and cards and receipts are listed from the data.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.util.UUID
import kotlin.random.Random

/** The pay-at-pump processor. */
fun StubServer.mobilePayRoutes() {
    route("POST", "zipline/authToken", ::authToken)
    route("GET", "zipline/stores") { request -> withSession(request) { ok(list("ziplineStores")) } }
    route("GET", "zipline/cards") { request ->
        withSession(request) { session -> ok(ziplineAccount(session["email"].asString)?.getAsJsonArray("cards") ?: JsonArray()) }
    }
    route("GET", "zipline/receipts") { request ->
        withSession(request) { session ->
            ok(JsonArray().apply {
                list("ziplineReceipts").map { it.asJsonObject }
                    .filter { it["email"].asString.equals(session["email"].asString, ignoreCase = true) }
                    .forEach { receipt -> add(receipt.deepCopy().apply { remove("email") }) }
            })
        }
    }
    route("POST", "zipline/activateStorePump", ::activateStorePump)
    route("POST", "zipline/cancelCardTransaction", ::cancelCardTransaction)
}

private fun ziplineStatus(id: Int, message: String?) = JsonObject().apply {
    add("error", JsonObject().apply {
        addProperty("id", id)
        if (message == null) add("message", JsonNull.INSTANCE) else addProperty("message", message)
    })
}

private fun StubServer.ziplineAccount(email: String): JsonObject? =
    list("ziplineAccounts").map { it.asJsonObject }.firstOrNull { it["email"].asString.equals(email, ignoreCase = true) }

/** Runs [block] with the session that the request's key names; 401 when none does. */
private fun StubServer.withSession(request: StubServer.Request, block: (JsonObject) -> StubServer.Response): StubServer.Response {
    val key = request.headers["ziplinekey"] ?: return error(401, "Unauthorized")
    val session = list("ziplineSessions").map { it.asJsonObject }.firstOrNull { it["sessionID"].asString == key }
        ?: return error(401, "Unauthorized")
    return block(session)
}

private fun StubServer.authToken(request: StubServer.Request): StubServer.Response {
    val body = request.json
    val account = ziplineAccount(body["email"].asString) ?: return ok(ziplineStatus(1, "There is no mobile pay account for this email."))
    if (account["pin"].asString != body["pin"].asString) return ok(ziplineStatus(2, "The PIN is incorrect."))
    val session = JsonObject().apply {
        addProperty("sessionID", UUID.randomUUID().toString())
        // The code the user enters at a pump that the app can't turn on itself: 6 digits.
        addProperty("token", "%06d".format(Random.nextInt(1_000_000)))
        addProperty("email", account["email"].asString)
    }
    list("ziplineSessions").add(session)
    return ok(ziplineStatus(0, null).apply {
        addProperty("email", account["email"].asString)
        addProperty("sessionID", session["sessionID"].asString)
        addProperty("token", session["token"].asString)
    })
}

/** Turns the pump on for the token's session, when the store has it and it is free: records an ACTIVE transaction. */
private fun StubServer.activateStorePump(request: StubServer.Request): StubServer.Response {
    val body = request.json
    val session = list("ziplineSessions").map { it.asJsonObject }.firstOrNull { it["token"].asString == body["token"].asString }
        ?: return ok(ziplineStatus(6, "Your mobile pay session has ended. Please log in again."))
    val storePump = body.getAsJsonObject("storePump")
    val pumpNumber = storePump["pumpNumber"].asInt
    val store = list("ziplineStores").map { it.asJsonObject }.firstOrNull {
        it["storeID"].asString == storePump["stationNumber"].asString && it["storeCode"].asString == storePump["storeCode"].asString
    } ?: return ok(ziplineStatus(4, "This store does not take mobile pay."))
    val pump = store.getAsJsonArray("pumps").map { it.asJsonObject }.firstOrNull { it["number"].asInt == pumpNumber }
    val busy = list("ziplineTransactions").map { it.asJsonObject }.any {
        it["storeID"].asString == store["storeID"].asString && it["pumpNumber"].asInt == pumpNumber && it["status"].asString == "ACTIVE"
    }
    if (pump == null || pump["status"].asString != "AVAILABLE" || busy) return ok(ziplineStatus(3, "Pump $pumpNumber is not available."))
    list("ziplineTransactions").add(JsonObject().apply {
        addProperty("sessionID", session["sessionID"].asString)
        addProperty("email", session["email"].asString)
        addProperty("storeID", store["storeID"].asString)
        addProperty("pumpNumber", pumpNumber)
        addProperty("status", "ACTIVE")
    })
    return ok(ziplineStatus(0, null))
}

/** Ends the session's ACTIVE transaction on that pump. */
private fun StubServer.cancelCardTransaction(request: StubServer.Request): StubServer.Response {
    val body = request.json
    val storePump = body.getAsJsonObject("storePump")
    val session = list("ziplineSessions").map { it.asJsonObject }.firstOrNull {
        it["sessionID"].asString == body["sessionId"].asString && it["token"].asString == body["token"].asString
    } ?: return ok(ziplineStatus(6, "Your mobile pay session has ended. Please log in again."))
    val transaction = list("ziplineTransactions").map { it.asJsonObject }.firstOrNull {
        it["sessionID"].asString == session["sessionID"].asString && it["storeID"].asString == storePump["stationNumber"].asString &&
            it["pumpNumber"].asInt == storePump["pumpNumber"].asInt && it["status"].asString == "ACTIVE"
    } ?: return ok(ziplineStatus(5, "There is no transaction to cancel on this pump."))
    transaction.addProperty("status", "CANCELLED")
    return ok(ziplineStatus(0, null))
}
