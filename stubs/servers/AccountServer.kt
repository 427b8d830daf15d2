/*
 * Stand-in for the sign-in service and the account (personalization) server that
 * net.belteria.personalization talks to. A plain stand-in: the token endpoint issues tokens for any
 * authorization code (each code stands for one account, subject "subject-<code>") and for refresh
 * tokens it issued, numbered in order ("access-1", "refresh-1", ...); every other call needs
 * "Bearer <access token>" and answers from that account's profile, payment and booking data,
 * kept in memory, and from the tickets (favourites, saved products) and permits it was sent. A
 * payment update is confirmed only once a test's own call (confirmPaymentUpdate) says so. The
 * token endpoint is "/token", the API lies at the root.
 */
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The account server on 127.0.0.1. Access tokens live [TOKEN_LIFETIME_SECONDS]; a refresh token
 * works once. Unknown or expired tokens get 401, unknown paths 404, unreadable bodies 400.
 */
class AccountServer {

    private class PaymentProvider(val id: Long, val name: String, val method: Int, val key: String, val since: String) {
        var active = true
    }

    private class Account(val subjectId: String, val userId: Long) {
        var name = ""
        var password = ""
        var deactivated = false
        var profile: JsonObject? = null
        val properties = mutableListOf<JsonObject>()
        val providers = mutableListOf<PaymentProvider>()
        val pendingUpdates = mutableSetOf<String>()
        val confirmedUpdates = mutableSetOf<String>()
        val agreements = mutableMapOf<String, String>()
        var favouredPaymethod: String? = null
        var marketing: JsonObject? = null
        val trips = mutableListOf<JsonObject>()
        val tickets = mutableListOf<JsonObject>()
        val entitlements = mutableListOf<JsonObject>()

        fun matches(name: String?, password: String?) = (name ?: "") == this.name && (password ?: "") == this.password
    }

    private val accountsByCode = mutableMapOf<String, Account>()
    private val accessTokens = mutableMapOf<String, Pair<Account, Long>>()
    private val refreshTokens = mutableMapOf<String, Account>()
    private var nextId = 1L
    private var tokensIssued = 0
    private lateinit var server: HttpServer

    /** Starts listening on [port] (0: any free port) and returns this server. */
    fun start(port: Int = 0): AccountServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        return this
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    /**
     * For tests only: the payment provider confirmed the update that [subjectId] asked for with
     * [providerName]; until then ConfirmUpdate answers Success false and the update stays pending.
     */
    @Synchronized
    fun confirmPaymentUpdate(subjectId: String, providerName: String) {
        val account = accountsByCode.values.first { it.subjectId == subjectId }
        require(providerName in account.pendingUpdates) { "No payment update pending for $providerName" }
        account.confirmedUpdates.add(providerName)
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val raw = exchange.requestBody.readBytes()
        val text = raw.decodeToString()
        val (status, answer) = try {
            synchronized(this) {
                if (path == "token" && exchange.requestMethod == "POST") return@synchronized token(form(text))
                val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val (account, expiresAt) = bearer?.let { accessTokens[it] } ?: return@synchronized 401 to null
                if (expiresAt < System.currentTimeMillis() || account.deactivated) return@synchronized 401 to null
                if (path == "TicketEntitlement" && exchange.requestMethod == "POST") return@synchronized upload(account, raw, exchange.requestHeaders.getFirst("Content-Type"))
                val body = if (text.isBlank() || path == "Registry/CreateProfile") null else Json.parseToJsonElement(text)
                route(account, exchange.requestMethod, path, text, body, exchange.requestURI.rawQuery)
            }
        } catch (e: IllegalArgumentException) {
            400 to null
        }
        val bytes = answer?.toString()?.encodeToByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun form(text: String): Map<String, String> = text.split("&").filter { "=" in it }.associate {
        it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8)
    }

    /** Authorization code or refresh token in, new tokens out. */
    private fun token(form: Map<String, String>): Pair<Int, JsonElement?> {
        // Only the grant type and the code or refresh token are read. No client_id, client secret,
        // redirect_uri or PKCE code_verifier is checked, whereas an OAuth 2.0 token endpoint ties
        // a code to the client and redirect URI it was issued for.
        val account = when (form["grant_type"]) {
            "authorization_code" -> form["code"]?.takeIf { it.isNotEmpty() && it != "null" }
                ?.let { accountsByCode.getOrPut(it) { Account("subject-$it", nextId++) } }
            "refresh_token" -> form["refresh_token"]?.let { refreshTokens.remove(it) }
            else -> null
        }
        // An unknown grant_type also gets invalid_grant here. OAuth 2.0 answers
        // unsupported_grant_type for that case and invalid_request for a missing parameter.
        if (account == null || account.deactivated) return 400 to buildJsonObject { put("error", "invalid_grant") }
        // Numbered in the order they are issued, so a calls file can hand the first one on.
        val issued = ++tokensIssued
        val accessToken = "access-$issued"
        val refreshToken = "refresh-$issued"
        accessTokens[accessToken] = account to System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L
        refreshTokens[refreshToken] = account
        return 200 to buildJsonObject {
            put("access_token", accessToken)
            put("expires_in", TOKEN_LIFETIME_SECONDS)
            put("token_type", "Bearer")
            put("scope", form["scope"] ?: "openid")
            put("refresh_token", refreshToken)
            put("id_token", "id-${account.subjectId}")
            put("session_state", account.subjectId)
            put("refresh_expires_in", null as Int?)
        }
    }

    private fun route(account: Account, method: String, path: String, text: String, body: JsonElement?, query: String?): Pair<Int, JsonElement?> {
        val parts = path.split("/")
        val key = path.substringAfter("(", "").substringBefore(")")
        val fields = body as? JsonObject ?: JsonObject(emptyMap())
        fun string(name: String) = fields[name]?.jsonPrimitive?.contentOrNull
        return when {
            method == "POST" && path == "Registry/CreateProfile" -> {
                val request = form(text)
                if (request["id_token"].isNullOrEmpty() || request["provider"].isNullOrEmpty()) return 400 to null
                if (account.profile == null) account.profile = JsonObject(emptyMap())
                200 to JsonPrimitive(account.userId)
            }
            method == "GET" && path == "OData/UserProfile" -> 200 to values(listOfNotNull(profile(account)))
            method == "PATCH" && path == "OData/UserProfile($key)" -> {
                val stored = account.profile?.takeIf { key == account.userId.toString() } ?: return 404 to null
                val properties = (fields["User"] as? JsonObject)?.get("UserProperty") as? JsonArray
                properties?.let { sent ->
                    account.properties.clear()
                    sent.forEach { property ->
                        val id = property.jsonObject["ID"]?.jsonPrimitive?.longOrNull ?: nextId++
                        account.properties.add(JsonObject(property.jsonObject + mapOf("ID" to JsonPrimitive(id), "UserID" to JsonPrimitive(account.userId))))
                    }
                }
                account.profile = JsonObject(stored + fields - "ID" - "User")
                204 to null
            }
            method == "PATCH" && path == "OData/UserProperty($key)" -> {
                val index = account.properties.indexOfFirst { it["ID"]?.jsonPrimitive?.contentOrNull == key }
                if (index < 0) return 404 to null
                account.properties[index] = JsonObject(account.properties[index] + (fields - "ID" - "UserID"))
                204 to null
            }
            method == "POST" && path == "Profile/Delete" -> {
                val matches = account.matches(string("Name"), string("Password"))
                val deleted = matches && account.profile != null
                if (deleted) {
                    account.profile = null
                    account.properties.clear()
                }
                200 to buildJsonObject { put("Deleted", deleted); put("SubjectId", account.subjectId); put("Succeeded", matches) }
            }
            method == "GET" && path == "UserStatus" -> 200 to buildJsonObject {
                put("HasProfile", account.profile != null)
                put("HasPaymentProvider", account.providers.isNotEmpty())
                put("HasActivePayment", account.providers.any { it.active })
            }
            method == "POST" && path == "Profile/ChangePassword" -> {
                val authenticationFailed = !account.matches(string("name"), string("Password"))
                val newPassword = string("NewPassword")
                val succeeded = !authenticationFailed && !newPassword.isNullOrEmpty()
                if (succeeded) account.password = newPassword!!
                200 to buildJsonObject {
                    put("Succeeded", succeeded)
                    put("HasInvalidPassword", newPassword.isNullOrEmpty())
                    put("AuthenticationFailed", authenticationFailed)
                    put("HasPwnedPassword", null as Boolean?)
                    put("FailedCharacterClasses", JsonNull)
                    put("SubjectId", account.subjectId)
                }
            }
            method == "POST" && path == "Profile/ChangeUserName" -> {
                val newName = string("Name")
                val authenticationFailed = (string("Password") ?: "") != account.password
                val existing = accountsByCode.values.any { it !== account && it.name == newName }
                val succeeded = !authenticationFailed && !newName.isNullOrBlank() && !existing
                if (succeeded) account.name = newName!!
                200 to buildJsonObject {
                    put("AuthenticationFailed", authenticationFailed)
                    put("HasInvalidUsername", newName.isNullOrBlank())
                    put("HasExistingName", existing)
                    put("HasExisitingEmailAddress", null as Boolean?)
                    put("InvalidCredentials", authenticationFailed)
                    put("Succeeded", succeeded)
                    put("SubjectId", account.subjectId)
                }
            }
            method == "GET" && path == "OData/UserPaymentProvider" -> 200 to values(account.providers.map { provider ->
                buildJsonObject {
                    put("ID", provider.id)
                    put("UserID", account.userId)
                    put("PaymentProviderID", PROVIDERS.keys.indexOf(provider.name) + 1)
                    put("Key", provider.key)
                    put("KeyVerified", true)
                    put("Status", status(provider))
                    put("PaymentMethod", provider.method)
                    put("Active", provider.active)
                    put("PaymentProvider", buildJsonObject {
                        put("ID", PROVIDERS.keys.indexOf(provider.name) + 1)
                        put("Name", provider.name)
                        put("Description", null as String?)
                        put("Active", true)
                    })
                }
            })
            method == "GET" && parts.size == 3 && parts[0] == "Payment" && parts[2] == "PaymentData" -> {
                val provider = account.providers.firstOrNull { it.name == parts[1] } ?: return 404 to null
                200 to buildJsonObject {
                    put("ProviderName", provider.name)
                    put("Status", status(provider))
                    put("StatusDate", provider.since)
                    put("Balance", 0.0)
                    put("PaymentMethod", provider.method)
                    put("PaymentMethodLabel", provider.name)
                    put("PairingKey", provider.key)
                }
            }
            method == "POST" && parts.size == 3 && parts[0] == "Payment" && parts[2] == "Update" -> {
                val known = parts[1] in PROVIDERS
                if (known) account.pendingUpdates.add(parts[1])
                200 to buildJsonObject {
                    put("RedirectUrl", if (known) "$baseUrl/Payment/${parts[1]}/Page?subject=${account.subjectId}" else "")
                    put("UnknownPaymentProvider", !known)
                    put("SubjectId", account.subjectId)
                    put("Success", known)
                }
            }
            method == "POST" && parts.size == 3 && parts[0] == "Payment" && parts[2] == "ConfirmUpdate" -> {
                val name = parts[1]
                val success = string("SubjectId") == account.subjectId && account.confirmedUpdates.remove(name)
                if (success) {
                    account.pendingUpdates.remove(name)
                    account.providers.forEach { it.active = false }
                    val provider = account.providers.firstOrNull { it.name == name }
                        ?: PaymentProvider(nextId++, name, PROVIDERS.getValue(name), "$name-${UUID.randomUUID()}", Instant.now().toString())
                            .also { account.providers.add(it) }
                    provider.active = true
                }
                200 to buildJsonObject {
                    put("UnknownPaymentProvider", name !in PROVIDERS)
                    put("SubjectId", account.subjectId)
                    put("Success", success)
                }
            }
            method == "POST" && path == "Payment/Agreement" -> {
                val pairingKey = string("PairingKey")
                val payer = accountsByCode.values.firstOrNull { other -> other.providers.any { it.key == pairingKey } }
                val created = payer?.let { account.agreements.getOrPut(pairingKey!!) { Instant.now().toString() } }
                200 to buildJsonObject {
                    put("UnknownAgreement", payer == null)
                    put("Created", created)
                    listOf("Rejected", "Accepted", "Role", "CreditPeriod", "CreditLimit", "CreditUsed").forEach { put(it, JsonNull) }
                    put("Requestor", payer?.let { person(account) } ?: JsonNull)
                    put("Payer", payer?.let { person(it) } ?: JsonNull)
                }
            }
            method == "GET" && path == "Payment/PairingKeys" -> 200 to values(account.providers.map { provider ->
                buildJsonObject { put("ProviderName", provider.name); put("PairingKey", provider.key) }
            })
            method == "GET" && path == "TicketShop/Customer/PaymentInfos" -> 200 to buildJsonObject {
                put("Address", person(account))
                put("AllCustomerResults", JsonArray(account.providers.map { provider ->
                    val paymethod = buildJsonObject {
                        put("PaymethodID", "${provider.id}")
                        put("IsSettlement", provider.active)
                        put("IsFavorite", account.favouredPaymethod == "${provider.id}")
                        put("PaymethodLabel", provider.name)
                        put("Status", status(provider))
                        put("PaymentMethod", provider.method)
                    }
                    buildJsonObject {
                        put("PaymentProvider", provider.name)
                        put("Active", provider.active)
                        put("CustomerResult", buildJsonObject {
                            put("Status", status(provider))
                            put("StatusDate", provider.since)
                            put("Balance", 0.0)
                            put("PaymentMethod", provider.method)
                            put("PaymentMethodLabel", provider.name)
                            put("CustomerId", account.subjectId)
                            put("PairingKey", provider.key)
                            put("Paymethods", JsonArray(listOf(paymethod)))
                            put("Error", JsonNull)
                        })
                    }
                }))
            }
            method == "POST" && path == "TicketShop/Customer/FavourPaymethod" -> {
                val paymethod = string("PaymethodID")
                val success = string("CustomerID") == account.subjectId && fields["UserID"]?.jsonPrimitive?.longOrNull == account.userId &&
                    account.providers.any { it.name == string("ProviderName") && "${it.id}" == paymethod }
                if (success) account.favouredPaymethod = paymethod
                200 to buildJsonObject { put("Success", success) }
            }
            method == "POST" && path == "TicketShop/Customer/Deactivate" -> {
                val credentials = fields["Credentials"] as? JsonObject ?: return 400 to null
                val authenticated = account.matches(credentials["Name"]?.jsonPrimitive?.contentOrNull, credentials["Password"]?.jsonPrimitive?.contentOrNull)
                if (authenticated) account.deactivated = true
                200 to buildJsonObject {
                    put("Authenticated", authenticated)
                    put("Deactivated", authenticated)
                    put("SubjectId", account.subjectId)
                    put("Succeeded", authenticated)
                }
            }
            method == "POST" && path == "TicketShop/Customer/Marketing" -> {
                val succeeded = string("SubjectId") == account.subjectId && listOf("Advertisement", "MarketResearch", "Newsletter")
                    .all { fields[it]?.jsonPrimitive?.booleanOrNull != null }
                if (succeeded) account.marketing = fields
                200 to buildJsonObject { put("Succeeded", succeeded); put("SubjectId", account.subjectId) }
            }
            method == "GET" && path == "OData/Trip" -> {
                val filter = query?.split("&")?.firstOrNull { it.startsWith("\$filter=") || it.startsWith("%24filter=") }
                    ?.let { URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
                // Only a $filter of exactly "TripDate ge <value>" is accepted, and it compares
                // text rather than dates, so a trip is kept only when its stored TripDate sorts at
                // or after the value as a string. Any other filter, which OData would accept, gets
                // 400 here.
                val minDate = filter?.let { Regex("TripDate ge (.*)").matchEntire(it.trim())?.groupValues?.get(1) ?: return 400 to null }
                200 to values(account.trips.filter { trip ->
                    minDate == null || (trip["TripDate"]?.jsonPrimitive?.contentOrNull ?: "") >= minDate
                })
            }
            method == "POST" && path == "OData/Trip" -> {
                val id = nextId++
                val properties = (fields["TripProperty"] as? JsonArray)?.map { property ->
                    JsonObject(property.jsonObject + mapOf("ID" to JsonPrimitive(nextId++), "TripID" to JsonPrimitive(id)))
                }
                val trip = JsonObject(fields + mapOf(
                    "ID" to JsonPrimitive(id),
                    "UserID" to JsonPrimitive(account.userId),
                    "Created" to JsonPrimitive(Instant.now().toString()),
                    "TripProperty" to (properties?.let { JsonArray(it) } ?: JsonNull)
                ))
                account.trips.add(trip)
                201 to trip
            }
            method == "DELETE" && path == "OData/Trip($key)" ->
                if (account.trips.removeIf { it["ID"]?.jsonPrimitive?.contentOrNull == key }) 204 to null else 404 to null
            method == "GET" && path == "OData/Ticket" -> 200 to values(odata(account.tickets, query))
            method == "POST" && path == "OData/Ticket" -> {
                val ticket = JsonObject(fields + mapOf("ID" to JsonPrimitive(nextId++), "UserID" to JsonPrimitive(account.userId)))
                account.tickets.add(ticket)
                201 to ticket
            }
            method == "DELETE" && path == "OData/Ticket($key)" ->
                if (account.tickets.removeIf { it["ID"]?.jsonPrimitive?.contentOrNull == key }) 204 to null else 404 to null
            method == "GET" && path == "OData/TicketEntitlement" -> 200 to values(odata(account.entitlements.map { entitlement ->
                val tickets = account.tickets.filter { it["TicketEntitlementID"]?.jsonPrimitive?.contentOrNull == entitlement["ID"]?.jsonPrimitive?.contentOrNull }
                JsonObject(entitlement + ("Ticket" to JsonArray(tickets)))
            }, query))
            else -> 404 to null
        }
    }

    private fun values(items: List<JsonElement>) = buildJsonObject { put("value", JsonArray(items)) }

    /** The permit image of a multipart upload (its part "files") kept as a new, unapproved permit; its id in a list. */
    private fun upload(account: Account, raw: ByteArray, contentType: String?): Pair<Int, JsonElement?> {
        val boundary = contentType?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return 400 to null
        // ISO-8859-1 keeps one char per byte, so the part's bytes come back unchanged.
        val part = String(raw, Charsets.ISO_8859_1).split("--$boundary").firstOrNull { Regex("name=\"?files\"?[;\r]").containsMatchIn(it) } ?: return 400 to null
        val image = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val id = nextId++
        account.entitlements.add(buildJsonObject {
            put("ID", id)
            put("UserID", account.userId)
            put("Annotation", null as String?)
            put("Created", Instant.now().toString())
            put("Document", Base64.getEncoder().encodeToString(image))
            put("Approved", false)
        })
        return 200 to JsonArray(listOf(JsonPrimitive(id)))
    }

    /** The items an OData query asks for: $filter "(Key eq value)", $orderby "Created desc", $skip, $select. */
    private fun odata(items: List<JsonObject>, rawQuery: String?): List<JsonObject> {
        val query = (rawQuery ?: "").split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
        // Only the first parenthesised "Key eq value" in $filter is used, compared as text once
        // its quotes are stripped. Further clauses joined by and/or are ignored, and a filter
        // without parentheses such as "Name eq 'x'", valid in OData, gets 400 through the
        // IllegalArgumentException.
        val filter = query["\$filter"]?.let { Regex("\\((\\w+) eq '?([^')]*)'?\\)").find(it)?.groupValues ?: throw IllegalArgumentException(it) }
        val select = query["\$select"]?.split(",")?.map { it.trim() }
        // An $orderby other than exactly "Created desc" leaves the stored order, $top and $count
        // are never read, and $select only drops top-level keys. An OData service sorts by any
        // property and honours $top.
        return items.filter { filter == null || it[filter[1]]?.jsonPrimitive?.contentOrNull == filter[2] }
            .let { list -> if (query["\$orderby"] == "Created desc") list.sortedByDescending { it["Created"]?.jsonPrimitive?.contentOrNull ?: "" } else list }
            .drop(query["\$skip"]?.toInt() ?: 0)
            .map { item -> if (select == null) item else JsonObject(item.filterKeys { it in select }) }
    }

    private fun status(provider: PaymentProvider) = if (provider.active) 1 else 2

    private fun profile(account: Account): JsonObject? = account.profile?.let { stored ->
        JsonObject(stored + mapOf(
            "ID" to JsonPrimitive(account.userId),
            "User" to buildJsonObject { put("Name", account.name); put("UserProperty", JsonArray(account.properties)) }
        ))
    }

    /** The address part of the account's profile, each key null when the profile lacks it. */
    private fun person(account: Account) = buildJsonObject {
        listOf("FirstName", "LastName", "Gender", "StreetAddress", "CountryCode", "PostalCode", "Locality").forEach {
            put(it, account.profile?.get(it) ?: JsonNull)
        }
    }

    companion object {
        const val TOKEN_LIFETIME_SECONDS = 3600

        /** The payment providers a user can set up, with the ordinal of their payment method. */
        private val PROVIDERS = mapOf("PayPal" to 9, "CreditCard" to 3, "PostPay" to 1)
    }
}

/** Starts the server on the port given as the first argument (8092 without one). */
fun main(args: Array<String>) {
    val server = AccountServer().start(args.firstOrNull()?.toInt() ?: 8092)
    println("AccountServer listening on ${server.baseUrl}, token endpoint ${server.baseUrl}/token")
}
