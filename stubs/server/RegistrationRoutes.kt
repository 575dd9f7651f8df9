/*
 * Adds the account routes to StubServer, working in place on its shared "accounts",
 * "inAppNotifications", "redeemCodes" and "feedback" lists, so each change holds for later
 * requests. Most routes find the caller through withAccount's Basic authorization; sign-up,
 * password recovery, feedback and redeem do not. Answers pass through publicView or messagesOf,
 * which drop the password or owner guid from copies. Password recovery only stamps
 * passwordResetRequested on the account: no message is sent, though the answer says one was.
 * Sign-up sets loginId one above the largest stored one, so 1001 when there are no accounts.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** Accounts: sign-up, log in, profile, password recovery, settings, feedback, redeem codes, messages. */
fun StubServer.registrationRoutes() {
    // Log in, and the logged-in user's profile.
    route("GET", "ConsumerService.svc/Consumer") { request -> withAccount(request) { ok(publicView(it)) } }

    // Sign up: the new account's own email and password come as Basic authorization.
    route("POST", "ConsumerService.svc/Consumer") { request ->
        val (email, password) = request.basicAuth ?: return@route error(401, "Unauthorized")
        if (findAccount(email) != null) return@route error(409, "An account with this email already exists")
        val body = request.json
        val accounts = list("accounts")
        val account = JsonObject().apply {
            addProperty("loginId", (accounts.maxOfOrNull { it.asJsonObject["loginId"].asLong } ?: 1000L) + 1)
            addProperty("guid", UUID.randomUUID().toString())
            addProperty("password", password)
            addProperty("utcCreateDate", utcNow())
        }
        copyProfile(body, account)
        account.addProperty("email", email)
        accounts.add(account)
        ok(publicView(account))
    }

    // Profile update of the logged-in account.
    route("PUT", "ConsumerService.svc/Consumer") { request ->
        withAccount(request) { account ->
            if (!sameGuid(request, account)) return@withAccount error(403, "Forbidden")
            val body = request.json
            val email = body["email"]?.takeUnless { it.isJsonNull }?.asString
            if (email != null && !email.equals(account["email"].asString, ignoreCase = true) && findAccount(email) != null) {
                return@withAccount error(409, "An account with this email already exists")
            }
            copyProfile(body, account)
            ok(publicView(account))
        }
    }

    // Password recovery: a known email gets a message; an unknown one is refused.
    route("POST", "CommonService.svc/RecoverPassword") { request ->
        val email = request.json["email"]?.takeUnless { it.isJsonNull }?.asString.orEmpty().trim()
        val account = findAccount(email) ?: return@route error(404, "No account has this email")
        account.addProperty("passwordResetRequested", utcNow())
        ok(JsonObject().apply { addProperty("message", "We have sent a link to reset your password to ${account["email"].asString}.") })
    }

    route("GET", "ConsumerService.svc/NotificationSettings") { request ->
        withAccount(request) { account ->
            if (!sameGuid(request, account)) return@withAccount error(403, "Forbidden")
            ok(alertSettings(account))
        }
    }

    route("PUT", "ConsumerService.svc/NotificationSettings") { request ->
        withAccount(request) { account ->
            if (!sameGuid(request, account)) return@withAccount error(403, "Forbidden")
            val settings = alertSettings(account)
            com.google.gson.JsonParser.parseString(request.body).asJsonArray.forEach { sent ->
                val symbol = sent.asJsonObject["symbol"]?.asString
                settings.map { it.asJsonObject }.firstOrNull { it["symbol"].asString == symbol }
                    ?.addProperty("isActive", sent.asJsonObject["isActive"]?.asBoolean ?: false)
            }
            ok(JsonPrimitive(account["guid"].asString))
        }
    }

    route("POST", "ConsumerService.svc/PushToken") { request ->
        withAccount(request) { account ->
            account.addProperty("pushToken", request.json["token"].asString)
            ok(JsonPrimitive(account["guid"].asString))
        }
    }

    // Feedback: recorded with the member who sent it (if logged in).
    route("POST", "FeedbackService.svc/ConsumerFeedback") { request ->
        val body = request.json
        val answers = body.getAsJsonArray("questionAnswers") ?: JsonArray()
        if (answers.size() == 0 || body["feedbackType"]?.takeUnless { it.isJsonNull } == null) {
            return@route ok(JsonObject().apply {
                addProperty("success", false)
                addProperty("message", "Feedback needs a type and at least one answer")
            })
        }
        list("feedback").add(body.deepCopy().apply { addProperty("receivedAt", utcNow()) })
        ok(JsonObject().apply {
            addProperty("success", true)
            addProperty("message", "Thank you for your feedback. We read every message.")
        })
    }

    // Redeem a code: a known code of the retailer is redeemed once, by the member the guid names.
    route("POST", "codes/v1/redeem/{retailerId}/{userGuid}") { request ->
        val guid = request.pathParams["userGuid"]
        if (list("accounts").none { it.asJsonObject["guid"].asString == guid }) return@route error(403, "Forbidden")
        val code = list("redeemCodes").map { it.asJsonObject }.firstOrNull {
            it["retailerId"].asString == request.pathParams["retailerId"] && it["codeValue"].asString.equals(request.query("codeValue"), ignoreCase = true)
        } ?: return@route StubServer.Response(404, failure("ERR-101", "This code is not valid.").body)
        if (code.has("redeemedBy")) return@route StubServer.Response(409, failure("ERR-102", "This code has already been redeemed.").body)
        code.addProperty("redeemedBy", guid)
        ok(JsonObject())
    }

    // Messages of the logged-in member.
    route("GET", "ConsumerService.svc/InAppNotifications") { request ->
        withAccount(request) { account -> ok(JsonObject().apply { add("inAppNotification", messagesOf(account)) }) }
    }

    route("DELETE", "ConsumerService.svc/InAppNotifications") { request ->
        withAccount(request) { account ->
            val id = request.json["inAppNotificationId"]?.asString
            val messages = list("inAppNotifications")
            val message = messages.map { it.asJsonObject }
                .firstOrNull { it["guid"].asString == account["guid"].asString && it["inAppNotificationId"].asString == id }
                ?: return@withAccount error(404, "No such message")
            messages.remove(message)
            ok(JsonObject().apply { add("inAppNotification", messagesOf(account)) })
        }
    }
}

private val CHANNELS = listOf("Email", "Notifications", "Text Message")

private val PROFILE_FIELDS = listOf(
    "email", "firstName", "lastName", "internationalCellNumber", "altId", "birthDate", "sex",
    "addressLine1", "postalCode", "country", "restrictionSettings", "alertSettings"
)

private fun StubServer.findAccount(email: String): JsonObject? =
    list("accounts").map { it.asJsonObject }.firstOrNull { it["email"].asString.equals(email.trim(), ignoreCase = true) }

/** The account as the app sees it: everything but the password. */
private fun publicView(account: JsonObject): JsonObject = account.deepCopy().apply { remove("password") }

private fun copyProfile(body: JsonObject, account: JsonObject) {
    PROFILE_FIELDS.forEach { field -> body[field]?.takeUnless { it.isJsonNull }?.let { account.add(field, it.deepCopy()) } }
}

/** A request that names an account by guid must name the logged-in one. */
private fun sameGuid(request: StubServer.Request, account: JsonObject): Boolean =
    request.headers["guid"]?.let { it == account["guid"].asString } ?: true

/** The account's notification channels, all three, made (off) when missing. */
private fun alertSettings(account: JsonObject): JsonArray {
    val settings = account.getAsJsonArray("alertSettings") ?: JsonArray().also { account.add("alertSettings", it) }
    CHANNELS.filter { channel -> settings.none { it.asJsonObject["symbol"]?.asString == channel } }.forEach { channel ->
        settings.add(JsonObject().apply {
            addProperty("isActive", false)
            addProperty("symbol", channel)
        })
    }
    return settings
}

private fun utcNow(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

/** The account's messages, as the app reads them (without the owner's guid). */
private fun StubServer.messagesOf(account: JsonObject): JsonArray = JsonArray().apply {
    list("inAppNotifications").map { it.asJsonObject }.filter { it["guid"].asString == account["guid"].asString }
        .forEach { add(it.deepCopy().apply { remove("guid") }) }
}
