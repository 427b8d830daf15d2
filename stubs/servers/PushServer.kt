/*
 * Stand-in for the push-subscription service that net.belteria.push talks to: a small working
 * replacement that keeps, per channel, the registered profiles and their stop, line (Service) and
 * trip subscriptions in memory. Bodies are read as JSON whatever their Content-Type.
 */
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * The push service on 127.0.0.1. Registration (no auth) answers the profile's id; every other call
 * authenticates with "Bearer <id or reference>" of a profile of the channel, else 401.
 */
class PushServer {

    private class Account(var profile: JsonObject) {
        val subscriptions = mapOf("Stop" to mutableListOf<JsonObject>(), "Service" to mutableListOf(), "Trip" to mutableListOf())
    }

    private val channels = mutableMapOf<String, MutableMap<String, Account>>()
    private var nextSubscriptionId = 1L
    private lateinit var server: HttpServer

    /** Starts listening on [port] (0: any free port) and returns this server. */
    fun start(port: Int = 0): PushServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        return this
    }

    /** "http://127.0.0.1:<port>", the base url the push library takes. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Stops listening; the state is dropped with this object. */
    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.split("/").filter { it.isNotEmpty() }
        val text = exchange.requestBody.readBytes().decodeToString()
        val (status, answer) = try {
            val body = if (text.isBlank()) null else Json.parseToJsonElement(text)
            synchronized(this) { route(exchange.requestMethod, parts, body, exchange.requestHeaders.getFirst("Authorization")) }
        } catch (e: IllegalArgumentException) {
            400 to null
        }
        reply(exchange, status, answer)
    }

    private fun route(method: String, parts: List<String>, body: JsonElement?, authorization: String?): Pair<Int, JsonElement?> {
        if (parts.size < 3) return 404 to null
        val accounts = channels.getOrPut(parts[1]) { mutableMapOf() }
        if (method == "POST" && parts[0] == "Registration" && parts[2] == "Profile") return register(accounts, body)
        val bearer = authorization?.removePrefix("Bearer ")
        val (id, account) = accounts.entries.firstOrNull { (id, account) ->
            bearer == id || bearer == account.profile["Reference"]?.jsonPrimitive?.content
        } ?: return 401 to null
        val subscriptions = account.subscriptions[parts[2]]
        return when {
            parts[0] == "Registration" && parts[2] == "Profile" && method == "GET" -> 200 to account.profile
            parts[0] == "Registration" && parts[2] == "Profile" && method == "PATCH" -> {
                val fields = body as? JsonObject ?: return 400 to null
                account.profile = JsonObject(account.profile + fields + ("Id" to JsonPrimitive(id)))
                200 to JsonPrimitive(id)
            }
            parts[0] == "Service" && parts[2] == "Delete" && method == "POST" ->
                200 to JsonPrimitive(parts.getOrNull(3) == id && accounts.remove(id) != null)
            parts[0] != "Subscription" || subscriptions == null -> 404 to null
            method == "GET" -> 200 to JsonArray(subscriptions)
            method == "POST" -> {
                val items = (body as? JsonArray ?: return 400 to null).map { it as? JsonObject ?: return 400 to null }
                200 to JsonArray(items.map { item ->
                    val newId = nextSubscriptionId++
                    subscriptions.add(JsonObject(item + ("Id" to JsonPrimitive(newId))))
                    JsonPrimitive(newId)
                })
            }
            method == "DELETE" -> {
                val ids = (body as? JsonArray ?: return 400 to null).map { it.jsonPrimitive.long }.toSet()
                subscriptions.removeAll { it["Id"]?.jsonPrimitive?.long in ids }
                200 to null
            }
            else -> 405 to null
        }
    }

    /** A known reference keeps its profile and id; a new one gets a new id. */
    private fun register(accounts: MutableMap<String, Account>, body: JsonElement?): Pair<Int, JsonElement?> {
        val profile = body as? JsonObject ?: return 400 to null
        val reference = profile["Reference"]?.jsonPrimitive?.content ?: return 400 to null
        val known = accounts.entries.firstOrNull { it.value.profile["Reference"]?.jsonPrimitive?.content == reference }
        val id = known?.key ?: UUID.randomUUID().toString()
        if (known == null) accounts[id] = Account(JsonObject(profile + ("Id" to JsonPrimitive(id))))
        return 200 to JsonPrimitive(id)
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonElement?) {
        val bytes = body?.toString()?.encodeToByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** Starts the server on the port given as the first argument (8091 without one). */
fun main(args: Array<String>) {
    val server = PushServer().start(args.firstOrNull()?.toInt() ?: 8091)
    println("PushServer listening on ${server.baseUrl}")
}
