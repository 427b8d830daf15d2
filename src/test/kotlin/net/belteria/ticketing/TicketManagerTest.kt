package net.belteria.ticketing

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Configuration
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.EfaServer
import stubs.servers.ShopServer

/**
 * The ticket manager as the factory makes it, against the shop and EFA stand-ins: buying, the
 * errors of missing login and backends, validation errors and the cached product lists.
 */
@RunWith(RobolectricTestRunner::class)
class TicketManagerTest {

    private val folder: File = Files.createTempDirectory("lists").toFile()
    private lateinit var shop: ShopServer
    private lateinit var efaServer: HttpServer
    private lateinit var shopBackend: ShopBackend
    private lateinit var efaBackend: EfaBackend
    private lateinit var manager: TicketManager
    private val heard = LinkedBlockingQueue<Pair<String, Any?>>()

    /** A list of one VRS product sold at price level A, with German and English texts. */
    private fun writeList(efaId: String) = File(folder, "direct.json").writeText(
        """{"Products": [{"Tariff": "VRS", "EfaId": "$efaId", "Name": "Single", "ProductValidFrom": "2020-01-01T00:00:00Z",
           "Description": {"de": "Einzelfahrt $efaId", "en": "Single ride $efaId"}, "ConfigurableOptions": {"PriceLevel": null},
           "ProductChild": [{"EfaId": "$efaId-A", "PriceLevel": ["A"], "Price": 2.5}]}]}"""
    )

    @Before
    fun start() {
        writeList("S1")
        shop = ShopServer().start(folder)
        efaServer = EfaServer.start()
        shopBackend = ShopBackend("key", "app", shop.baseUrl, "voucher", "shop")
        efaBackend = EfaBackend(baseUrl = "http://127.0.0.1:${efaServer.address.port}/vrr")
        manager = TicketManagerFactory.create("vrr", PersonalizationBackend("key", "http://127.0.0.1:1"), shopBackend, efaBackend,
            "${shop.baseUrl}/direct.json", "${shop.baseUrl}/trip.json", RuntimeEnvironment.getApplication())
        manager.clearCache()
        manager.allProductsResultListener = { list, error -> heard.add("products" to (list to error)) }
        manager.productValidationResultListener = { heard.add("valid" to it) }
        manager.productValidationErrorListener = { heard.add("invalid" to it) }
        manager.productValidationListener = { result, error -> heard.add("validated" to (result to error)) }
        manager.createOrderListener = { heard.add("order" to it) }
        manager.createOrderError = { heard.add("orderError" to it) }
        manager.createOrderResultListener = { tickets, error -> heard.add("tickets" to (tickets to error)) }
    }

    @After
    fun stop() {
        shop.stop()
        efaServer.stop(0)
        folder.deleteRecursively()
        selLanguage = "de"
        // The factory added its log file's appender.
        Configuration.appenders.clear()
    }

    /** What the next listener call handed over, checked to be the one expected. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> next(name: String): T {
        val (heardName, value) = heard.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("No $name")
        assertEquals(name, heardName)
        return value as T
    }

    private fun products(update: Boolean): List<Product> {
        manager.getDirectProducts(update)
        return next<Pair<List<Product>, BelteriaError?>>("products").first
    }

    @Test
    fun anUnpaidCartGivesItsOrderWithoutTicketsAndAPaidOneTicketsWithBarcodes() {
        manager.login("token-1", 60_000)
        val single = products(false).single()
        (single.configurableOptions.single() as PriceLevelProductionOption).actualData = PriceLevel("A")
        manager.validateProduct(single, true)
        assertTrue(next<ValidationResult>("valid").isPurchasable)
        next<Any>("validated")
        assertEquals(null, manager.addToShoppingCart(single))

        manager.purchaseShoppingCart(null)
        val order = next<CreateOrderRequestResult>("order")
        assertEquals(emptyList<MyTicket>(), order.myTickets)
        val orderId = order.redirectUrl.substringAfterLast('/').toLong()
        val result = CreateOrderResultPayload(isCanceled = "false", ticketOrderIds = "$orderId")
        manager.sendCreateOrderResultPayload(result)
        assertEquals(emptyList<MyTicket>() to null, next("tickets"))

        shop.markPaid(orderId, "PayPal")
        manager.sendCreateOrderResultPayload(result)
        val (tickets, error) = next<Pair<List<MyTicket>, BelteriaError?>>("tickets")
        assertEquals(null, error)
        assertEquals(listOf("S1-A"), tickets.map { it.ticketId })
        assertTrue(tickets.single().barcode.isNotEmpty())
        val bought = runBlocking { manager.getPurchasedTicketsV2(null, null, null, null, 7, 15, true) }.first!!
        assertEquals(tickets.map { it.barcode }, bought.map { it.barcode })
    }

    @Test
    fun withoutLoginOrBackendTheCallsGiveTheirErrors() {
        manager.purchaseShoppingCart(null)
        assertEquals(TicketingErrorCodes.NotLoggedIn.code, next<BelteriaError>("orderError").code)
        // A login whose time is up counts as none.
        manager.login("token-1", -1)
        assertEquals(TicketingErrorCodes.NotLoggedIn.code, runBlocking { manager.getPurchasedTicketsV2(null, null, null, null, 7, 15, false) }.second!!.code)
        assertEquals(TicketingErrorCodes.NotLoggedIn.code, runBlocking { manager.downloadPdfInvoice(1) }.second!!.code)

        manager.login("token-1", 60_000)
        val withoutAccount = VRNTicketManager(shopBackend, efaBackend, null)
        assertEquals(TicketingErrorCodes.BackendNotConfigured.code, runBlocking { withoutAccount.getFavouriteProducts() }.second!!.code)
        manager.productDirectListUrl = ""
        manager.getDirectProducts(true)
        val (list, error) = next<Pair<List<Product>, BelteriaError?>>("products")
        assertEquals(emptyList<Product>() to TicketingErrorCodes.BackendNotConfigured.code, list to error?.code)
    }

    @Test
    fun aProductTheValidatorRejectsReachesTheErrorListener() {
        val single = products(false).single()
        val unknownTariff = single.copy(tariff = "XYZ")
        // A level no child is sold at cannot be combined with a ticket-product relation (VRS).
        val noChild = single.copy(configurableOptions = listOf(
            PriceLevelProductionOption(emptyList(), actualData = PriceLevel("C")), RelationIdTicketProductProductOption(), DateTimeProductOption()
        ))
        for ((product, code) in listOf(unknownTariff to TicketingErrorCodes.NotValidTariff, noChild to TicketingErrorCodes.NotValidCombination)) {
            manager.validateProduct(product, true)
            assertEquals(code.code, next<BelteriaError>("invalid").code)
            val (result, error) = next<Pair<ValidationResult, BelteriaError?>>("validated")
            assertEquals(code.code, error!!.code)
            assertFalse(result.isPurchasable)
        }
    }

    @Test
    fun cachedListsAreUsedUntilUpdateOrANewLanguage() {
        assertEquals(listOf("Einzelfahrt S1"), products(false).map { it.description })
        writeList("S2")
        assertEquals(listOf("S1"), products(false).map { it.efaId })
        assertEquals(listOf("Einzelfahrt S2"), products(true).map { it.description })
        manager.setLanguage("en")
        assertEquals(listOf("Single ride S2"), products(false).map { it.description })
    }
}
