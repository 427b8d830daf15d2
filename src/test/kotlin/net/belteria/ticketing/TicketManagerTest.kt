/*
 * Runs the TicketManager that TicketManagerFactory builds for "vrr" against a ShopServer serving a
 * temporary folder and an EfaServer, and also checks RVV and VRN managers built directly. Each
 * listener set up in start() pushes its name and value into one blocking queue, and next() takes
 * them out in order. Because of that, each test must read the calls in the order the manager makes
 * them. Suspend calls run under runBlocking and answer with a pair instead. writeList rewrites
 * direct.json in the served folder, which lets the cache test change the list between requests.
 */
package net.belteria.ticketing

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Configuration
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.EfaServer
import stubs.servers.ShopServer

/**
 * The ticket manager as the factory makes it, against the shop and EFA stand-ins: the errors of
 * missing login and backends, validation errors and the cached product lists.
 */
@RunWith(RobolectricTestRunner::class)
class TicketManagerTest {

    /**
     * Created for each test instance and deleted again in stop().
     */
    private val folder: File = Files.createTempDirectory("lists").toFile()
    private lateinit var shop: ShopServer
    private lateinit var efaServer: HttpServer
    private lateinit var shopBackend: ShopBackend
    private lateinit var efaBackend: EfaBackend
    private lateinit var manager: TicketManager
    /**
     * Filled by every listener and drained by next().
     */
    private val heard = LinkedBlockingQueue<Pair<String, Any?>>()

    /** A list of one VRS product sold at price level A. */
    private fun writeList(efaId: String) = File(folder, "direct.json").writeText(
        """{"Products": [{"Tariff": "VRS", "EfaId": "$efaId", "Name": "Single", "ProductValidFrom": "2020-01-01T00:00:00Z",
           "Description": {"de": "Einzelfahrt $efaId"}, "ConfigurableOptions": {"PriceLevel": null},
           "ProductChild": [{"EfaId": "$efaId-A", "PriceLevel": ["A"], "Price": 2.5}]}]}"""
    )

    @Before
    fun start() {
        // The list must exist before the shop server starts serving the folder.
        writeList("S1")
        shop = ShopServer().start(folder)
        efaServer = EfaServer.start()
        shopBackend = ShopBackend("key", "app", shop.baseUrl, "voucher", "shop")
        efaBackend = EfaBackend(baseUrl = "http://127.0.0.1:${efaServer.address.port}/vrr")
        // The personalization backend points at a port on which no server is started.
        manager = TicketManagerFactory.create("vrr", PersonalizationBackend("key", "http://127.0.0.1:1"), shopBackend, efaBackend,
            "${shop.baseUrl}/direct.json", "${shop.baseUrl}/trip.json", RuntimeEnvironment.getApplication())
        // Clearing first keeps a list saved by an earlier test from answering the first request.
        manager.clearCache()
        manager.allProductsResultListener = { list, error -> heard.add("products" to (list to error)) }
        manager.productValidationErrorListener = { heard.add("invalid" to it) }
        manager.productValidationListener = { result, error -> heard.add("validated" to (result to error)) }
        manager.createOrderError = { heard.add("orderError" to it) }
    }

    @After
    fun stop() {
        shop.stop()
        efaServer.stop(0)
        folder.deleteRecursively()
        // The factory added its log file's appender.
        Configuration.appenders.clear()
    }

    /** What the next listener call handed over, checked to be the one expected. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> next(name: String): T {
        // Waits up to 20 seconds; a timeout fails with the name that was expected.
        val (heardName, value) = heard.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("No $name")
        // A different name means another listener fired first.
        assertEquals(name, heardName)
        return value as T
    }

    private fun products(update: Boolean): List<Product> {
        // The answer arrives through allProductsResultListener, and only the list is returned.
        manager.getDirectProducts(update)
        return next<Pair<List<Product>, BelteriaError?>>("products").first
    }

    @Test
    fun withoutLoginOrBackendTheCallsGiveTheirErrors() {
        // No login has happened yet in this test.
        manager.purchaseShoppingCart(null)
        assertEquals(TicketingErrorCodes.NotLoggedIn.code, next<BelteriaError>("orderError").code)
        // A login whose time is up counts as none.
        manager.login("token-1", -1)
        // Both of these calls answer with a pair instead of through a listener.
        assertEquals(TicketingErrorCodes.NotLoggedIn.code, runBlocking { manager.getPurchasedTicketsV2(null, null, null, null, 7, 15, false) }.second!!.code)
        assertEquals(TicketingErrorCodes.NotLoggedIn.code, runBlocking { manager.downloadPdfInvoice(1) }.second!!.code)

        manager.login("token-1", 60_000)
        // This manager has no personalization backend.
        val withoutAccount = VRNTicketManager(shopBackend, efaBackend, null)
        assertEquals(TicketingErrorCodes.BackendNotConfigured.code, runBlocking { withoutAccount.getFavouriteProducts() }.second!!.code)
        // An empty list URL gives the listener an empty list with BackendNotConfigured instead of
        // a request.
        manager.productDirectListUrl = ""
        manager.getDirectProducts(true)
        val (list, error) = next<Pair<List<Product>, BelteriaError?>>("products")
        assertEquals(emptyList<Product>() to TicketingErrorCodes.BackendNotConfigured.code, list to error?.code)
    }

    @Test
    fun rvvAndVrnManagersHandTheShopsOrdersOrErrorToTheirListeners() = runBlocking {
        val heardOrders = mutableListOf<Any>()
        // The same shop backend, with a base URL on which no server listens.
        val deadShop = shopBackend.copy(baseUrl = "http://127.0.0.1:1")
        val account = PersonalizationBackend("key", "http://127.0.0.1:1")
        for (backend in listOf(shopBackend, deadShop)) {
            val managers = listOf(
                RVVTicketManager(backend, efaBackend, account, purchasedTicketsListener = { heardOrders.add(it) }, purchasedTicketsError = { heardOrders.add("error") }),
                VRNTicketManager(backend, efaBackend, account, purchasedTicketsListener = { heardOrders.add(it) }, purchasedTicketsError = { heardOrders.add("error") }))
            // Each manager logs in and then fetches its orders with the last flag set. The answers
            // reach the listeners, not a return value.
            managers.forEach { it.login("token-1", 60_000); it.getPurchasedTicketsV2(null, null, null, null, 7, 15, true) }
        }
        // The working shop gives each of the two managers an empty order list, and the unreachable
        // one gives each of them an error, in that order.
        assertEquals(listOf(emptyList<Any>(), emptyList<Any>(), "error", "error"), heardOrders)
    }

    @Test
    fun aProductTheValidatorRejectsReachesTheErrorListener() {
        val single = products(false).single()
        // No validator handles the tariff "XYZ".
        manager.validateProduct(single.copy(tariff = "XYZ"), true)
        // The error listener fires before the validation listener.
        assertEquals(TicketingErrorCodes.NotValidTariff.code, next<BelteriaError>("invalid").code)
        val (result, error) = next<Pair<ValidationResult, BelteriaError?>>("validated")
        assertEquals(TicketingErrorCodes.NotValidTariff.code, error!!.code)
        // The rejected product is reported as not purchasable.
        assertFalse(result.isPurchasable)
    }

    @Test
    fun cachedListsAreUsedUntilUpdate() {
        assertEquals(listOf("Einzelfahrt S1"), products(false).map { it.description })
        // After the list is rewritten, a call without update still returns the cached S1, and only
        // an update reads the new S2.
        writeList("S2")
        assertEquals(listOf("S1"), products(false).map { it.efaId })
        assertEquals(listOf("Einzelfahrt S2"), products(true).map { it.description })
    }
}
