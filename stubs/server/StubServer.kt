/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * keeps its data (accounts, places, ...) in a JSON data file and computes every answer from the
 * request and that data. Started by the tests (ServerRule) and by the start command.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class StubServer(dataDir: File = File("stubs/server/data")) {

    class Request(
        val method: String,
        val path: String,
        val headers: Map<String, String>,
        val body: String,
        /** The query string's parameters, in order, decoded; a name may repeat. */
        val queryParams: List<Pair<String, String>> = emptyList(),
        /** The values of a route's `{name}` path segments. */
        val pathParams: Map<String, String> = emptyMap()
    ) {
        val json: JsonObject get() = JsonParser.parseString(body.ifEmpty { "{}" }).asJsonObject

        fun query(name: String): String? = queryParams.firstOrNull { it.first == name }?.second

        fun queryAll(name: String): List<String> = queryParams.filter { it.first == name }.map { it.second }

        /** The email and password of a Basic authorization header, or null. */
        val basicAuth: Pair<String, String>? get() = headers["authorization"]
            ?.takeIf { it.startsWith("Basic ") }
            ?.let { String(Base64.getDecoder().decode(it.removePrefix("Basic ").trim())) }
            ?.split(":", limit = 2)?.takeIf { it.size == 2 }?.let { it[0] to it[1] }
    }

    class Response(val code: Int, val body: JsonElement)

    /** Every data file's top-level members, together. */
    val data: JsonObject = JsonObject().apply {
        dataDir.listFiles { file -> file.name.endsWith(".json") }!!.sorted().forEach { file ->
            JsonParser.parseString(file.readText()).asJsonObject.entrySet().forEach { (key, value) -> add(key, value) }
        }
    }
    private val routes = mutableMapOf<String, (Request) -> Response>()
    private var server: HttpServer? = null

    /** Set to make every request fail with this HTTP code, as a server that is down. */
    @Volatile
    var failWith: Int? = null

    init {
        dashboardRoutes()
        launcherRoutes()
        registrationRoutes()
        favoritesRoutes()
        cardsRoutes()
        mobilePayRoutes()
    }

    /** Adds a route; a path segment written `{name}` matches any one segment, read back as `pathParams[name]`. */
    fun route(method: String, path: String, handler: (Request) -> Response) {
        routes["$method /$path"] = handler
    }

    /** The handler for the request, with the values of its path pattern's `{name}` segments. */
    private fun find(method: String, path: String): Pair<(Request) -> Response, Map<String, String>>? {
        routes["$method $path"]?.let { return it to emptyMap() }
        val segments = path.split("/")
        for ((key, handler) in routes) {
            val pattern = key.removePrefix("$method ").takeIf { it != key && "{" in it }?.split("/") ?: continue
            if (pattern.size != segments.size) continue
            val values = mutableMapOf<String, String>()
            if (pattern.indices.all { i ->
                    val part = pattern[i]
                    if (part.startsWith("{") && part.endsWith("}")) { values[part.trim('{', '}')] = segments[i]; true }
                    else part == segments[i]
                }) return handler to values
        }
        return null
    }

    /** Starts on [port] (0: any free port) and returns the base URL, ending with a slash. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> exchange.use(::answer) }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/"
    }

    fun stop() {
        server?.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val found = find(exchange.requestMethod, exchange.requestURI.path)
        val request = Request(
            exchange.requestMethod,
            exchange.requestURI.path,
            exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
            exchange.requestBody.readBytes().toString(Charsets.UTF_8),
            exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.map {
                val (name, value) = (it.split("=", limit = 2) + "").take(2)
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            },
            found?.second.orEmpty()
        )
        val handler = found?.first
        val response = failWith?.let { error(it, "Server unavailable") }
            ?: handler?.let { synchronized(data) { runCatching { it(request) }.getOrElse { e -> error(400, e.toString()) } } }
            ?: error(404, "No such endpoint")
        val bytes = Gson().toJson(response.body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(response.code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    fun ok(body: JsonElement) = Response(200, body)

    fun error(code: Int, message: String) = Response(code, JsonObject().apply { addProperty("message", message) })

    /** A 200 answer that carries the app's error payload, as the services report a failed request. */
    fun failure(errorCode: String, errorMessage: String) = ok(JsonObject().apply {
        addProperty("errorCode", errorCode)
        addProperty("errorMessage", errorMessage)
    })

    fun list(name: String): JsonArray = data.getAsJsonArray(name) ?: JsonArray().also { data.add(name, it) }

    /** Runs [block] with the account that the request's Basic authorization names; 401 when none matches. */
    fun withAccount(request: Request, block: (JsonObject) -> Response): Response {
        val (email, password) = request.basicAuth ?: return error(401, "Unauthorized")
        val account = list("accounts").map { it.asJsonObject }.firstOrNull {
            it["email"].asString.equals(email, ignoreCase = true) && it["password"].asString == password
        } ?: return error(401, "Unauthorized")
        return block(account)
    }

    companion object {
        fun milesBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
            return 3958.8 * 2 * atan2(sqrt(a), sqrt(1 - a))
        }
    }
}
