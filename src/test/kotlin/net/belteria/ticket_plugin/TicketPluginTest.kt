/*
 * Drives the ticketing plugin through its method channel against an account server, an EFA server,
 * and a shop server that serves product lists from the example folder. Jobs answer in two ways.
 * answer parses the reply value as JSON directly. event calls a job that must reply with ok, then
 * polls the host's recorded event strings until one of the wanted type arrives, removes it and
 * returns its data field parsed from a string. init must run first with the three backend
 * configurations, and shop jobs also need login. chosenProduct builds on both by listing,
 * configuring and validating a product. tearDown clears the cache while the servers still run,
 * then stops them, resets the global selLanguage and clears logger appenders, since these globals
 * outlive the test instance.
 */
package net.belteria.ticket_plugin

import android.os.Looper
import example.PluginHost
import example.Reply
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.util.Context
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.selLanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.AccountServer
import stubs.servers.EfaServer
import stubs.servers.ShopServer

/**
 * TicketPlugin as FlutterHost joins it, against the shop (serving example/'s product lists), EFA
 * and account stand-ins: every method-channel job, with the answers that come as events.
 */
@RunWith(RobolectricTestRunner::class)
class TicketPluginTest {

    private val shop = ShopServer().start(File("example"))
    private val efa = EfaServer.start()
    private val account = AccountServer().start()
    private val host = PluginHost()
    /**
     * The reply of jobs whose result comes later as an event, or that have none.
     */
    private val ok = Reply("success", "")

    @After
    fun tearDown() {
        call("clearCache")
        shop.stop()
        efa.stop(0)
        account.stop()
        // selLanguage is global, and a test switches the language to en, so it is set back to de
        // after every test.
        selLanguage = "de"
        Configuration.appenders.clear()
    }

    /**
     * With no arguments the call sends null rather than an empty map.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        host.call("belteria.ticketing/ticketingMethods", method, if (arguments.isEmpty()) null else hashMapOf(*arguments))

    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    /** The JSON object in a string field. */
    private fun JsonObject.inner(key: String) = Json.parseToJsonElement(getValue(key).jsonPrimitive.content)

    /** The call's JSON answer. */
    private fun answer(method: String, vararg arguments: Pair<String, Any?>) = json(call(method, *arguments).value as String)

    /** The data of the next event of [type] (20 s at most), after the call, if any, answered "". */
    private fun event(type: String, method: String? = null, vararg arguments: Pair<String, Any?>): JsonElement {
        // The job itself must answer with ok; its actual result is then waited for among the
        // events.
        method?.let { assertEquals(ok, call(it, *arguments)) }
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // host.events is locked while it is searched and trimmed, and the match is removed so
            // that a later wait cannot see the same event twice. The type is found by the literal
            // text "type":"name", so it must appear with no spaces around the colon.
            synchronized(host.events) { host.events.firstOrNull { "\"type\":\"$type\"" in it }?.also { host.events.remove(it) } }
                ?.let { return json(it.substringAfter(" event ")).inner("data") }
            Thread.sleep(5)
        }
        // After 20 s without a matching event the test fails, naming the type.
        throw AssertionError("No $type event")
    }

    /**
     * BELTERIA_ERROR holds its error as a JSON string; its code is returned as JSON text, such as
     * "3".
     */
    private fun JsonElement.code() = jsonObject.inner("BELTERIA_ERROR").jsonObject["code"].toString()

    /**
     * Each backend points at its server, and both product list URLs name files the shop serves.
     */
    private fun init(isDebugMode: Boolean = false) = call(
        "init",
        "efaBackend" to """{"baseUrl":"http://127.0.0.1:${efa.address.port}/vrr"}""",
        "personalizationBackend" to """{"key":"k","baseUrl":"${account.baseUrl}"}""",
        "shopBackend" to """{"key":"k","client":"app","baseUrl":"${shop.baseUrl}","voucherDir":"voucher","shopDir":"shop"}""",
        "directProductListUrl" to "${shop.baseUrl}/ticket-products.json",
        "fromTripProductListUrl" to "${shop.baseUrl}/ticket-trip-products.json",
        "customerKey" to "vrr",
        "isDebugMode" to isDebugMode,
    )

    /** Logs in with a token of the account stand-in, which the shop takes too. */
    private fun login() {
        // Fetches the token outside the plugin, with a plain form POST to the account server's
        // token endpoint, and then hands it to login with a validity of 3600 seconds.
        val connection = URL("${account.baseUrl}/token").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("grant_type=authorization_code&code=c1".toByteArray()) }
        val token = json(connection.inputStream.readBytes().decodeToString()).getValue("access_token").jsonPrimitive.content
        assertEquals(ok, call("login", "token" to token, "validToInSecondsSinceNow" to "3600"))
    }

    /** The direct product [efaId] at price level A, as Dart has it after validating it. */
    private fun chosenProduct(efaId: String = "S1"): String {
        // Takes the product with the wanted efaId from the list event; single then fails unless
        // the product has exactly one configurable option.
        val list = event("PRODUCT_LIST_RESULT", "directProducts", "updateProductList" to false).jsonObject.inner("PRODUCT_LIST").jsonArray
        val product = JsonConverter.convertJsonToProduct(list.first { it.jsonObject["efaId"]!!.jsonPrimitive.content == efaId }.toString())
        (product.configurableOptions.single() as PriceLevelProductionOption).actualData = PriceLevel("A")
        // Validation sends two events: VALIDATION_RESULT with isPurchasable and the product, then
        // VALIDATION_RESULT_COMBINED, which must carry no error. The validated product is
        // returned, not the one that was sent.
        val validated = event("VALIDATION_RESULT", "validateProduct", "product" to product.toJson(), "isDirectPurchase" to true).jsonObject
        assertEquals("true", validated["isPurchasable"].toString())
        assertEquals(null, event("VALIDATION_RESULT_COMBINED").jsonObject["BELTERIA_ERROR"])
        return validated.getValue("product").toString()
    }

    @Test
    fun initLoggingLanguageAndVersion() {
        // Console logging is enabled before init, and init in debug mode enables it again; the
        // appender must still be listed only once.
        assertEquals(ok, call("setConsoleLoggingEnabled", "isDebugMode" to true))
        assertEquals(ok, init(isDebugMode = true))
        assertEquals("enabled twice, added once", 1, Configuration.appenders.count { it == ConsoleOutputAppender })
        val log = Context(RuntimeEnvironment.getApplication()).resourcesManager
            .createFileInDocumentsFolder("logs/BELTERIA_TICKETING.log").apply { create() }
        assertEquals(Reply("success", listOf(log.path())), call("getLogFilePaths"))
        assertEquals(ok, call("setLanguage", "languageCode" to "en"))
        // Sent after setLanguage en, the product list's first description comes back in English.
        val list = event("PRODUCT_LIST_RESULT", "directProducts", "updateProductList" to true).jsonObject.inner("PRODUCT_LIST")
        assertEquals("\"Single ride\"", list.jsonArray[0].jsonObject["description"].toString())
        assertEquals(Reply("success", "1.2.12"), call("getVersionNumber"))
    }

    @Test
    fun productJobs() {
        init()
        // The trip product list holds exactly one product, T1.
        val trip = event("TRIP_RESULTS_PRODUCT_LIST_RESULT", "tripResultsProducts", "updateProductList" to true).jsonObject
        assertEquals("T1", trip.inner("TRIP_RESULTS_PRODUCT_LIST").jsonArray.single().jsonObject["efaId"]!!.jsonPrimitive.content)
        val external = answer("externalProductList", "updateExternalProductList" to true).inner("PRODUCT_LIST").jsonArray
        assertEquals(listOf("S1"), external.map { it.jsonObject["efaId"]!!.jsonPrimitive.content })
        // The form names the child W4-A, and the answer is its parent product W4.
        val direct = answer("isDirectlyPurchasable", "productDataForm" to """{"efaId":"W4-A","tariff":"WTB"}""")
        assertEquals("W4", direct.inner("PRODUCT").jsonObject["efaId"]!!.jsonPrimitive.content)
        // X1-1 with tariff VRS is refused with error code 11.
        assertEquals("11", answer("isFromTripResultPurchasable", "productDataForm" to """{"efaId":"X1-1","tariff":"VRS"}""").code())
        val form = """{"efaId":"T1-1","tariff":"VRS","areaNumber":"2100","priceLevel":"A","price":3.1,"validFrom":"2030-05-02T07:30:00Z"}"""
        val fromTrip = event("VALIDATE_PRODUCT_FROM_TRIP_RESULT", "validateProductDataForm", "productDataForm" to form).jsonObject
        assertEquals("T1-1", fromTrip.inner("PRODUCT").jsonObject["activeChildProduct"]!!.jsonObject["efaId"]!!.jsonPrimitive.content)
        // Each configurable option is a two-element array whose second element holds the data; the
        // first option with an orderDateTime must hold the form's validFrom.
        val start = fromTrip.inner("PRODUCT").jsonObject["configurableOptions"]!!.jsonArray.map { it.jsonArray[1].jsonObject }.firstNotNullOf { it["orderDateTime"] }
        assertEquals("the form's start", "2030-05-02T07:30:00Z", start.jsonPrimitive.content)
        // Builds a credit with allowedQuota 4 and usedQuota 1 and waits for the product it maps
        // to: W4 for class W4 and tariff WTB, S1 for S1 and VRS.
        fun credit(ticketId: String, ticketClass: String, tariff: String) = event("PRODUCT_FROM_CREDIT", "getProductFromCredit",
            "creditMyTicket" to """{"ticketId":"$ticketId","ticketClass":"$ticketClass","priceLevel":"A","tariff":"$tariff","allowedQuota":4,"usedQuota":1}""")
        assertEquals(listOf("W4", "S1"), listOf(credit("W4-A", "W4", "WTB"), credit("S1-A", "S1", "VRS")).map { it.jsonObject.inner("PRODUCT").jsonObject["efaId"]!!.jsonPrimitive.content })
        // Failures answer too: the validator's NotValidEfaId, and NotValidTariff for a tariff without a validator.
        assertEquals(listOf("1", "6"), listOf(credit("", "W4", "WTB").code(), credit("X-A", "X", "XYZ").code()))
        val gis = answer("downloadTariffRegionGisObjects", "relationId" to "2100", "net" to "vrr").inner("GIS_OBJECTS")
        // The GIS answer holds one tariff region, whose id matches the relationId asked for.
        assertEquals("\"2100\"", gis.jsonObject["tariffRegions"]!!.jsonArray.single().jsonObject["id"].toString())
        chosenProduct()
    }

    @Test
    fun cartPurchaseAndBoughtTickets() {
        init()
        login()
        // W4 is bought here, and its purchase later shows up as a four-ride credit.
        val product = chosenProduct("W4")
        fun items(cart: JsonObject) = cart.inner("data").jsonObject["cartItems"]!!.jsonArray
        // Adding the same product twice makes two items. Removing one item leaves one, and
        // removing the remaining list leaves none.
        val item = items(answer("addToShoppingCart", "product" to product)).single()
        items(answer("addToShoppingCart", "product" to product))
        assertEquals(2, items(answer("getShoppingCart")).size)
        assertEquals(1, items(answer("removeItemFromShoppingCart", "shoppingCartItem" to item.toString())).size)
        assertEquals(0, items(answer("removeItemsFromShoppingCart", "shoppingCartItems" to JsonArray(items(answer("getShoppingCart"))).toString())).size)
        answer("addToShoppingCart", "product" to product)
        // The shop issues voucher V1 worth 1.0, and validation echoes its number; clearVoucher
        // must leave the cart items in place.
        shop.issueVoucher("V1", 1.0)
        assertEquals("\"V1\"", event("VOUCHER_STATUS_RESULT", "validateVoucherCode", "voucherCode" to "V1").jsonObject["VoucherNumber"].toString())
        assertEquals(ok, call("clearVoucher"))
        assertTrue(items(answer("getShoppingCart")).isNotEmpty())

        // The order starts unpaid, so it holds no tickets. Its ID is the last path segment of the
        // redirect URL.
        val order = event("CREATE_ORDER_REQUEST_RESULT", "purchaseShoppingCart", "payPalRequestId" to "pp-1").jsonObject
        assertEquals("unpaid: no tickets", "[]", order["myTickets"].toString())
        val orderId = order["redirectUrl"]!!.jsonPrimitive.content.substringAfterLast('/').toLong()
        shop.markPaid(orderId, "PayPal")
        // The payload names the paid order both in PaymentID, after the PayPal- prefix, and in
        // TicketOderIDs.
        val result = """{"IsCanceled":"false","PaymentID":"PayPal-$orderId","TicketFormat":"","TicketOderIDs":"$orderId"}"""
        val boughtTickets = event("CREATE_ORDER_RESULT_REQUEST_RESULT", "sendCreateOrderResultPayload", "createOrderResultPayload" to result)
            .jsonObject.inner("MY_TICKETS").jsonArray
        // The credit of 4 rides, then the ride it was bought with.
        val bought = boughtTickets.last().jsonObject
        assertEquals(listOf("4", "W4"), listOf(boughtTickets.first().jsonObject["allowedQuota"].toString(), bought["ticketClass"]!!.jsonPrimitive.content))
        assertEquals("paid: cart emptied", 0, items(answer("getShoppingCart")).size)
        // With every date and paging argument null, masks 7 and 15 and forceReload, the list must
        // hold the same tickets, in the same order, as the order result.
        val tickets = answer("getPurchasedTicketsV2", "fromDate" to null, "toDate" to null, "index" to null, "maxNumber" to null,
            "timeFilterMask" to 7, "ticketFilterMask" to 15, "forceReload" to true).inner("data").jsonObject.inner("MY_TICKETS").jsonArray
        assertEquals(boughtTickets.map { it.jsonObject["orderTicketId"] }, tickets.map { it.jsonObject["orderTicketId"] })
        // The codec hands small numbers over as Integer.
        val detailId = bought["orderTicketDetailId"]!!.jsonPrimitive.content.toInt()
        val barcode = bought["barcode"]!!.jsonPrimitive.content.also { assertTrue(it.isNotEmpty()) }
        // The barcode event's data is the bare barcode string, equal to the bought ticket's field.
        assertEquals(barcode, event("TICKET_BARCODE_RESULT", "requestTicketBarcode", "id" to detailId).jsonPrimitive.content)
        val invoice = answer("downloadPdfInvoice", "id" to "$orderId").getValue("INVOICE").jsonPrimitive.content
        // The invoice answer is a file path. ISO-8859-1 maps every byte to one character, so the
        // PDF header can be checked as text.
        assertTrue(File(invoice).readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        val cancel = event("CANCEL_SUBSCRIPTION_REQUEST_RESULT", "sendCancelSubscriptionRequest", "ticketId" to bought["orderTicketId"]!!.jsonPrimitive.content)
        assertEquals("true", cancel.jsonObject["SUCCESS"].toString())
        val customer = answer("getCustomerInfo").inner("CUSTOMER_INFO").jsonObject
        assertTrue("PayPal" in customer["paymentInfo"].toString())

        // The CiBo order does not use the cart; the details fetched with its orderId hold that ID
        // under Order.
        val ciBo = event("CREATE_CIBO_ORDER_REQUEST_RESULT", "sendCreateCiBoOrderPayload", "createCiBoOrderPayload" to """{"PayID":"p","SubjectID":"s"}""")
        val ciBoId = ciBo.jsonObject.inner("RESULT").jsonObject["orderId"]!!.jsonPrimitive.content
        val details = event("GET_CIBO_TICKET_DETAIL", "getCiBoTicketDetails", "id" to ciBoId).jsonObject.inner("CIBO_TICKET_DETAIL")
        assertEquals(ciBoId, details.jsonObject["Order"]!!.jsonObject["ID"].toString())
        answer("addToShoppingCart", "product" to product)
        // clearShoppingCart replies ok and empties the cart.
        assertEquals(ok, call("clearShoppingCart"))
        assertEquals(0, items(answer("getShoppingCart")).size)
        assertEquals(ok, call("logout"))
        // After logout, the invoice download answers with error code 8.
        assertEquals("8", answer("downloadPdfInvoice", "id" to "$orderId").code())
    }

    @Test
    fun accountJobs() {
        init()
        login()
        val product = chosenProduct()
        // After the add, the favourites list holds S1 marked isFavourite true; after the delete it
        // is empty.
        assertEquals(null, answer("addFavouriteProduct", "product" to product, "userId" to "1")["BELTERIA_ERROR"])
        val favourites = answer("getFavouriteProducts").inner("PRODUCT_LIST").jsonArray
        assertEquals(listOf("S1" to "true"), favourites.map { it.jsonObject["efaId"]!!.jsonPrimitive.content to it.jsonObject["isFavourite"].toString() })
        assertEquals(null, answer("deleteFavouriteProduct", "product" to product)["BELTERIA_ERROR"])
        assertEquals(0, answer("getFavouriteProducts").inner("PRODUCT_LIST").jsonArray.size)

        // Saving an external product yields an orderTicketId, and listing then shows only that ID.
        // The delete answers with the same ID as a JSON string and no error.
        val saved = event("SAVE_EXTERNAL_PRODUCT_RESULT", "saveExternalProduct", "product" to product, "userId" to "1").jsonObject.inner("EXTERNAL_MY_TICKET")
        val savedId = saved.jsonObject["orderTicketId"]!!.jsonPrimitive.content
        val list = event("GET_EXTERNAL_PRODUCTS_RESULT", "getExternalProducts").jsonObject.inner("EXTERNAL_MY_TICKET_LIST").jsonArray
        assertEquals(listOf(savedId), list.map { it.jsonObject["orderTicketId"]!!.jsonPrimitive.content })
        val deleted = event("DELETE_EXTERNAL_PRODUCT_RESULT", "deleteExternalProduct", "externalMyTicketId" to savedId).jsonObject
        assertEquals(JsonPrimitive(savedId) to null, deleted["DELETE_EXTERNAL_PRODUCT_RESPONSE"] to deleted["BELTERIA_ERROR"])

        // Three bytes are uploaded as a permit image. The IDs in the upload result must match, in
        // order, the IDs that requestTicketEntitlements lists.
        val uploaded = event("UPLOAD_PERMIT_RESULT", "uploadPermit", "imageByteArray" to byteArrayOf(1, 2, 3)).jsonObject.inner("UPLOAD_PERMIT_RESULT_LIST")
        val permits = answer("requestTicketEntitlements", "enableDocument" to true).inner("data").jsonArray
        assertEquals(uploaded.jsonArray.map { it.toString() }, permits.map { it.jsonObject["ID"].toString() })
    }

    @Test
    fun callsBeforeInitMalformedJsonShopErrorsAndLateListeners() {
        // Before init, a job that answers by event still replies with ok.
        assertEquals(ok, call("validateVoucherCode", "voucherCode" to "V1"))
        init()
        // Malformed product JSON gives error code 3 both inside a direct answer's data and as a
        // BELTERIA_ERROR event.
        assertEquals("3", answer("addToShoppingCart", "product" to "{not json").inner("data").jsonObject["code"].toString())
        assertEquals("3", event("BELTERIA_ERROR", "validateProduct", "product" to "{\"tariff\":", "isDirectPurchase" to true).jsonObject["code"].toString())
        login()
        // Purchasing with an empty cart and a null payPalRequestId yields ORDER_RESULT_ERROR with
        // code 400 and the shop's message.
        val refused = event("ORDER_RESULT_ERROR", "purchaseShoppingCart", "payPalRequestId" to null).jsonObject
        assertEquals("400" to "\"CreateOrder: Nothing to purchase\"", refused["code"].toString() to refused["message"].toString())
        assertEquals("404", event("VOUCHER_STATUS_ERROR", "validateVoucherCode", "voucherCode" to "NONE").jsonObject["code"].toString())
        // A method the plugin does not know gets the notImplemented reply.
        assertEquals(Reply("notImplemented"), call("noSuchMethod"))

        val late = mutableListOf<Any?>()
        // A second sink is attached through the event channel's stream handler after init; the
        // next directProducts result must reach it as exactly one event.
        host.engine.dartExecutor.streamHandlers.getValue("belteria.ticketing/ticketingEvents").onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { late.add(event) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = Unit
            override fun endOfStream() = Unit
        })
        assertEquals(ok, call("directProducts", "updateProductList" to false))
        val deadline = System.currentTimeMillis() + 20_000
        // Idles the main looper for up to 20 s until the late sink has received something.
        while (late.isEmpty() && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(5) }
        assertTrue("a sink given after init gets the events", "PRODUCT_LIST_RESULT" in late.single().toString())
    }
}
