/*
 * Stand-in for the ticket shop the ticketing library buys from, which is billing, so a plain
 * stand-in that answers unpaid: orders and their tickets are recorded for the customer of the
 * bearer token, and no payment completes unless a test's own call (markPaid) says so; tickets,
 * QR codes and invoices exist only for paid orders. Vouchers exist once a test issues them. Every
 * answer is made from what was stored or sent. It also serves a folder of files (the product lists)
 * as ProductListServer does. Shop API under "/shop/", voucher status at "/voucher", kept in memory.
 */
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The shop on 127.0.0.1: a ShopBackend with this [baseUrl], shopDir "shop" and voucherDir
 * "voucher" reaches it. Calls without a bearer token get 401, unknown paths 404, unreadable
 * bodies 400; the shop's own refusals come as its "Error" object.
 */
class ShopServer {

    /** One ticket of an order: an item of the Purchase as sent, with the ids the shop gave it. */
    private class Ticket(val id: Long, val detailId: Long, val item: JsonObject, val validFrom: String, val validTo: String) {
        var canceled = false
    }

    private class Order(val id: Long, val customer: String, val product: String, val tickets: List<Ticket>, val price: Double, val voucher: String?) {
        val booked: Instant = Instant.now()
        var modified: Instant = booked
        var paidBy: String? = null
        var canceled = false
    }

    private class Voucher(val number: String, val value: Double) {
        val issued: Instant = Instant.now()
    }

    private val orders = mutableListOf<Order>()
    private val vouchers = mutableMapOf<String, Voucher>()
    private val customers = mutableMapOf<String, Int>()
    private var nextId = 1L
    private lateinit var server: HttpServer

    /** Starts listening on [port] (0: any free port), serving [folder]'s files where the API is not; returns this server. */
    fun start(folder: File? = null, port: Int = 0): ShopServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        folder?.let { server.createContext("/", ProductListServer.handler(it)) }
        server.createContext("/shop/") { exchange -> exchange.use { answer(it) } }
        server.createContext("/voucher") { exchange -> exchange.use { answer(it) } }
        server.start()
        return this
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    /**
     * For tests only: the customer paid the order through [paymentProvider] (PayPal, CreditCard or
     * PostPay). Its tickets are issued; the id of the payment comes back.
     */
    @Synchronized
    fun markPaid(orderId: Long, paymentProvider: String): String {
        require(paymentProvider in PROVIDERS) { "Unknown payment provider $paymentProvider" }
        val order = orders.first { it.id == orderId && !it.canceled }
        order.paidBy = paymentProvider
        order.modified = Instant.now()
        return "$paymentProvider-${order.id}"
    }

    /** For tests only: a voucher worth [value] that customers may pay with. */
    @Synchronized
    fun issueVoucher(number: String, value: Double) {
        vouchers[number] = Voucher(number, value)
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val text = exchange.requestBody.readBytes().decodeToString()
        val customer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }
        val (status, answer) = try {
            synchronized(this) {
                when {
                    customer == null -> 401 to null
                    else -> route(customer, exchange.requestMethod, path, (if (text.isBlank()) null else Json.parseToJsonElement(text)) as? JsonObject ?: JsonObject(emptyMap()))
                }
            }
        } catch (e: IllegalArgumentException) {
            400 to null
        }
        val bytes = when (answer) {
            null -> ByteArray(0)
            is ByteArray -> answer.also { exchange.responseHeaders.add("Content-Type", "application/pdf") }
            else -> answer.toString().encodeToByteArray().also { exchange.responseHeaders.add("Content-Type", if (answer is JsonElement) "application/json" else "text/plain") }
        }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(customer: String, method: String, path: String, body: JsonObject): Pair<Int, Any?> {
        fun string(name: String) = body[name]?.jsonPrimitive?.contentOrNull
        val mine = orders.filter { it.customer == customer && !it.canceled }
        fun order(id: String?) = mine.firstOrNull { "${it.id}" == id }
        return when {
            method == "POST" && path == "voucher" -> {
                val voucher = vouchers[string("VoucherNumber")] ?: return 404 to null
                val used = orders.filter { it.voucher == voucher.number && !it.canceled }
                200 to buildJsonObject {
                    put("TotalPrice", voucher.value)
                    put("UsedPrice", used.sumOf { discount(it) })
                    put("Redeemed", remaining(voucher) <= 0.0)
                    put("ValidFrom", voucher.issued.toString())
                    put("Usage", used.size)
                    put("ClientID", string("ClientName"))
                    put("VoucherNumber", voucher.number)
                }
            }
            method == "GET" && path == "shop/Customer/PaymentInfos" -> 200 to paymentInfos(customer, mine)
            method != "POST" -> 404 to null
            path == "shop/Shop/CreateOrder" -> {
                val items = (body["Purchase"] as? JsonArray)?.map { it.jsonObject } ?: emptyList()
                if (items.isEmpty()) return 200 to failure("Orders", "CreateOrder", "Nothing to purchase", 400)
                val code = string("Voucher")?.takeIf { it.isNotEmpty() }
                if (code != null && code !in vouchers) return 200 to failure("Orders", "CreateOrder", "Unknown voucher $code", 404)
                val total = items.sumOf { it["Price"]?.jsonPrimitive?.doubleOrNull ?: 0.0 }
                val price = total - (code?.let { minOf(remaining(vouchers.getValue(it)), total) } ?: 0.0)
                val order = Order(nextId++, customer, "", items.map { ticket(it) }, price, code).also { orders.add(it) }
                200 to buildJsonObject {
                    put("Orders", JsonArray(listOf(orderJson(order))))
                    put("RedirectUrl", payUrl(order))
                    put("Error", JsonNull)
                    put("LogMessage", JsonNull)
                }
            }
            path == "shop/Shop/CreateOrderResult" -> {
                val ids = string("TicketOderIDs")?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
                val found = ids.map { order(it) ?: return 200 to failure("Orders", "CreateOrderResult", "Unknown order $it", 404) }
                // A cancelled payment cancels its unpaid orders.
                if (string("IsCanceled").toBoolean()) found.filter { it.paidBy == null }.forEach { it.canceled = true; it.modified = Instant.now() }
                200 to buildJsonObject { put("Orders", JsonArray(found.map { orderJson(it) })); put("Error", JsonNull) }
            }
            path == "shop/Shop/CreateCiBoOrder" -> {
                if (body["IsCancel"]?.jsonPrimitive?.booleanOrNull == true) {
                    val open = mine.lastOrNull { it.product == "CiBo" } ?: return 200 to failure("OrderID", "CreateCiBoOrder", "No CiBo order to cancel", 404)
                    open.canceled = true
                    open.modified = Instant.now()
                    return 200 to buildJsonObject { put("OrderID", open.id); put("RedirectUrl", null as String?); put("Error", JsonNull) }
                }
                val order = Order(nextId++, customer, "CiBo", emptyList(), 0.0, null).also { orders.add(it) }
                200 to buildJsonObject { put("OrderID", order.id); put("RedirectUrl", payUrl(order)); put("Error", JsonNull) }
            }
            path == "shop/Shop/CiBoTicketDetails" -> {
                val order = order(string("ID"))?.takeIf { it.product == "CiBo" } ?: return 200 to failure("Order", "CiBoTicketDetails", "Unknown CiBo order ${string("ID")}", 404)
                200 to buildJsonObject { put("Order", orderJson(order)); put("Error", JsonNull) }
            }
            path == "shop/Shop/ListOrdersV2" -> {
                val index = body["Index"]?.jsonPrimitive?.intOrNull ?: 0
                val max = body["MaxNumber"]?.jsonPrimitive?.intOrNull ?: Int.MAX_VALUE
                200 to buildJsonObject { put("ListOrdersResults", JsonArray(mine.drop(index).take(max).map { orderJson(it) })); put("Error", JsonNull) }
            }
            path == "shop/Shop/OrdersModified" -> {
                val since = Instant.parse(string("Since") ?: throw IllegalArgumentException("Since"))
                200 to buildJsonObject { put("Changed", orders.any { it.customer == customer && it.modified >= since }); put("Error", JsonNull) }
            }
            path == "shop/Shop/QRCode" -> {
                val id = body["ID"]?.jsonPrimitive?.longOrNull
                val order = mine.firstOrNull { o -> o.tickets.any { it.detailId == id } } ?: return 200 to failure("QrCode", "QRCode", "Unknown ticket $id", 404)
                if (order.paidBy == null) return 200 to failure("QrCode", "QRCode", "Order ${order.id} is not paid", 402)
                val ticket = order.tickets.first { it.detailId == id }
                val code = "${order.id};${ticket.item["TicketId"]?.jsonPrimitive?.contentOrNull};${ticket.detailId};${ticket.validFrom};${ticket.validTo}"
                200 to buildJsonObject { put("QrCode", Base64.getEncoder().encodeToString(code.encodeToByteArray())); put("Error", JsonNull) }
            }
            path == "shop/Shop/CancelSubscription" -> {
                val ticket = mine.filter { it.paidBy != null }.flatMap { it.tickets }.firstOrNull { "${it.id}" == string("TicketID") && !it.canceled }
                    ?: return 200 to failure("Success", "CancelSubscription", "No running ticket ${string("TicketID")}", 404, false)
                ticket.canceled = true
                mine.first { ticket in it.tickets }.modified = Instant.now()
                200 to buildJsonObject { put("Success", true); put("Error", JsonNull) }
            }
            path == "shop/Shop/Invoice" -> {
                val order = order(body["ID"]?.jsonPrimitive?.contentOrNull)?.takeIf { it.paidBy != null } ?: return 404 to null
                200 to pdf(listOf("Invoice ${order.id}", "Booked ${order.booked}", "Paid by ${order.paidBy}") +
                    order.tickets.map { "${it.item["Ticket"]?.jsonPrimitive?.contentOrNull} ${it.item["Price"]?.jsonPrimitive?.contentOrNull}" } +
                    "Total ${order.price}")
            }
            else -> 404 to null
        }
    }

    /** The shop's refusal: the answer's [key] null and its Error object (with CreateOrder's LogMessage, which that answer always has). */
    private fun failure(key: String, subject: String, message: String, id: Int, value: Boolean? = null) = buildJsonObject {
        put(key, value)
        if (subject == "CreateOrder") put("LogMessage", JsonNull)
        put("Error", buildJsonObject { put("Subject", subject); put("Message", message); put("MessageID", id) })
    }

    /** Where the app sends the customer to pay; paying happens outside the shop and nothing serves it here. */
    private fun payUrl(order: Order) = "$baseUrl/shop/Pay/${order.id}"

    /** A ticket valid from the item's DateTime (the booking when none) to its DateTimeUntil, else to the end of that day (UTC). */
    private fun ticket(item: JsonObject): Ticket {
        val from = item["DateTime"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { instant(it) } ?: Instant.now()
        val to = item["DateTimeUntil"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { instant(it) }
            ?: from.truncatedTo(ChronoUnit.DAYS).plus(1, ChronoUnit.DAYS).minusSeconds(1)
        return Ticket(nextId++, nextId++, item, from.toString(), to.toString())
    }

    private fun instant(text: String): Instant = runCatching { Instant.parse(text) }.getOrElse { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC) }

    private fun remaining(voucher: Voucher) = voucher.value - orders.filter { it.voucher == voucher.number && !it.canceled }.sumOf { discount(it) }

    private fun discount(order: Order) = order.tickets.sumOf { it.item["Price"]?.jsonPrimitive?.doubleOrNull ?: 0.0 } - order.price

    /** An order as OrderResult; its tickets only once it is paid. */
    private fun orderJson(order: Order) = buildJsonObject {
        put("ID", order.id)
        put("Price", order.price)
        put("BookingDate", order.booked.toString())
        put("Product", order.product)
        if (order.product == "CiBo") put("CiBoID", order.id)
        put("Tickets", JsonArray(if (order.paidBy == null) emptyList() else order.tickets.map { ticketJson(it) }))
    }

    private fun ticketJson(ticket: Ticket): JsonObject {
        val item = ticket.item
        fun copy(vararg keys: String) = keys.associateWith { item[it] ?: JsonNull }
        val quota = item["AllowedQuota"]?.jsonPrimitive?.intOrNull ?: 0
        val user = item["PurchaseUser"] as? JsonObject
        val detail = JsonObject(copy("Price", "AreaNumber", "Origin", "OriginName", "ZoneName", "Zone", "TargetZoneName", "TargetZone") + mapOf(
            "ID" to JsonPrimitive(ticket.detailId),
            "ValidFrom" to JsonPrimitive(ticket.validFrom),
            "ValidTo" to JsonPrimitive(ticket.validTo),
            "TariffArea" to ((item["PurchaseTicketDetail"] as? JsonObject)?.get("TariffArea") ?: JsonArray(emptyList())),
            "RouteArea" to JsonArray(((item["PurchaseTicketDetail"] as? JsonObject)?.get("RouteArea") as? JsonArray)?.map {
                buildJsonObject { put("Id", it.jsonObject["id"] ?: JsonNull); put("Name", it.jsonObject["name"] ?: JsonNull) }
            } ?: emptyList()),
            "Holder" to JsonPrimitive(user?.let { "${it["FirstName"]?.jsonPrimitive?.contentOrNull} ${it["LastName"]?.jsonPrimitive?.contentOrNull}" }),
            "Dob" to (user?.get("Dob") ?: JsonNull),
            "Gender" to (user?.get("Gender") ?: JsonNull)
        ))
        return JsonObject(copy("TicketId", "Ticket", "PriceLevel", "TicketClass", "Price", "Tariff", "ProductNumber", "EavCode") + mapOf(
            "ID" to JsonPrimitive(ticket.id),
            // A credit (quota) ticket has its rides as AllowedQuota; -1 marks a plain ticket.
            "AllowedQuota" to JsonPrimitive(if (quota > 0) quota else -1),
            "UsedQuota" to JsonPrimitive(if (quota > 0) item["UseQuota"]?.jsonPrimitive?.intOrNull ?: 0 else -1),
            "ValidFrom" to JsonPrimitive(ticket.validFrom),
            "ValidTo" to JsonPrimitive(ticket.validTo),
            "Canceled" to JsonPrimitive(ticket.canceled),
            "TicketType" to JsonPrimitive("Ticket"),
            "Details" to JsonArray(listOf(detail))
        ))
    }

    /** The address from the customer's last order that named a purchaser, and one result per provider paid with, the last one active. */
    private fun paymentInfos(customer: String, mine: List<Order>) = buildJsonObject {
        val user = mine.flatMap { o -> o.tickets.mapNotNull { it.item["PurchaseUser"] as? JsonObject } }.lastOrNull()
        put("Address", user?.let { buildJsonObject { put("FirstName", it["FirstName"] ?: JsonNull); put("LastName", it["LastName"] ?: JsonNull); put("Gender", it["Gender"] ?: JsonNull); put("Dob", it["Dob"]?.takeIf { dob -> dob.jsonPrimitive.contentOrNull?.isNotEmpty() == true } ?: JsonNull) } } ?: JsonNull)
        val paid = mine.filter { it.paidBy != null }.sortedBy { it.modified }
        val customerId = "customer-${customers.getOrPut(customer) { customers.size + 1 }}"
        put("AllCustomerResults", JsonArray(paid.map { it.paidBy!! }.distinct().map { provider ->
            val last = paid.last { it.paidBy == provider }
            buildJsonObject {
                put("PaymentProvider", provider)
                put("Active", provider == paid.last().paidBy)
                put("CustomerResult", buildJsonObject {
                    put("Status", 1)
                    put("StatusDate", last.modified.toString())
                    put("Balance", paid.filter { it.paidBy == provider }.sumOf { it.price })
                    put("PaymentMethod", PROVIDERS.getValue(provider))
                    put("PaymentMethodLabel", provider)
                    put("CustomerId", customerId)
                    put("Paymethods", JsonArray(emptyList()))
                })
            }
        }))
        put("Error", JsonNull)
    }

    /** A one-page PDF showing [lines]. */
    private fun pdf(lines: List<String>): ByteArray {
        val text = lines.mapIndexed { i, line -> "BT /F1 12 Tf 50 ${780 - 16 * i} Td (${line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET" }.joinToString("\n")
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    companion object {
        /** The payment providers a customer can pay with, with the ordinal of their payment method. */
        private val PROVIDERS = mapOf("PayPal" to 9, "CreditCard" to 3, "PostPay" to 1)
    }
}

/** Starts the shop on the port given first (8093 without one), serving the folder given second. */
fun main(args: Array<String>) {
    val server = ShopServer().start(args.getOrNull(1)?.let { File(it) }, args.firstOrNull()?.toInt() ?: 8093)
    println("ShopServer on ${server.baseUrl}: shopDir \"shop\", voucherDir \"voucher\"")
}
