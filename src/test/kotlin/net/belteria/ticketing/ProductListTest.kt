/*
 * Checks that ProductListGenerator, built with the four tariff validators, turns blueprint JSON
 * fetched over HTTP into Product objects with the expected fields, options, children and texts.
 * Before each test a ProductListServer serves the resource folder holding products.json, and url()
 * turns a file name into an address on the server's bound port. products() sets the shared
 * selLanguage, runs the suspend generator under runBlocking and keys the result by efaId. The
 * after hook stops the server and puts the language back to "de". Errors come back as the second
 * member of the returned pair, not as exceptions.
 */
package net.belteria.ticketing

import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.coroutines.runBlocking
import net.belteria.ticketing.blueprint.ProductListGenerator
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.validator.RVVTariffValidator
import net.belteria.ticketing.validator.VRNTariffValidator
import net.belteria.ticketing.validator.VRSTariffValidator
import net.belteria.ticketing.validator.WTBTariffValidator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.ProductListServer

/**
 * Product lists from the blueprint JSON in src/test/resources/ticketing, read from the
 * product-list stand-in as the app reads them.
 */
@RunWith(RobolectricTestRunner::class)
class ProductListTest {

    /**
     * Assigned in start() before every test; url() reads its port, so url() cannot be called
     * before start() runs.
     */
    private lateinit var server: HttpServer
    /**
     * The validators are given in the order VRS, WTB, RVV, VRN. The empty option list expected for
     * U1 shows that a tariff none of them covers yields no configurable options.
     */
    private val generator = ProductListGenerator(listOf(VRSTariffValidator(), WTBTariffValidator(), RVVTariffValidator(), VRNTariffValidator()))

    private fun url(file: String) = "http://127.0.0.1:${server.address.port}/$file"

    @Before
    fun start() {
        // The parent folder is served, so trip.json and any other file beside products.json can be
        // fetched by name. The !! fails setup at once if the resource is missing from the test
        // classpath.
        server = ProductListServer.start(File(javaClass.getResource("/ticketing/products.json")!!.toURI()).parentFile)
    }

    @After
    fun stop() {
        server.stop(0)
        // selLanguage lives outside this class, so a test that switched to "fr" would otherwise
        // change the texts seen by the next test.
        selLanguage = "de"
    }

    private fun products(language: String) = runBlocking {
        // The language must be set before generating, because the texts are picked while the list
        // is built, as the "fr" check below shows.
        selLanguage = language
        val (list, error) = generator.generateProductList(url("products.json"))
        assertNull(error)
        // associateBy keeps list order in its LinkedHashMap, which the key-order assertion relies
        // on; a repeated efaId would keep only the last product.
        list!!.associateBy { it.efaId }
    }

    @Test
    fun directListHoldsTheValidProductsWithPricesOptionsChildrenAndTexts() {
        val products = products("de")
        // The keys follow the generated list's order, and only blueprints that pass generation
        // appear.
        assertEquals(listOf("P1", "W1", "R1", "N1", "U1"), products.keys.toList())
        val p1 = products.getValue("P1")
        assertEquals(listOf("Einzelfahrt", "Kurz", "Tickets"), listOf(p1.description, p1.shortDescription, p1.productCategory?.name))
        assertEquals(Price(0.0), p1.fromPrice)
        assertEquals(Product.Source_DirectPurchase, p1.source)
        assertTrue(p1.canBePurchasedExternally)
        assertEquals(listOf(3), p1.paymentMethodBlacklist)
        assertEquals(listOf("B1" to "Base ticket"), p1.ticketDependencies!!.map { it.efaId to it.name })
        assertEquals(listOf("X9"), p1.bonusTickets!!.map { it.efaId })
        // single() also asserts that there is exactly one terms entry.
        assertEquals(listOf("agb", "AGB", "Terms"), p1.termsAndConditions!!.single().let { listOf(it.key, it.title, it.text) })

        // The first two configurable options are the price level and the passenger count, in that
        // order.
        val level = p1.configurableOptions[0] as PriceLevelProductionOption
        assertEquals(listOf(PriceLevel("A", "Stufe A"), PriceLevel("B", "Stufe B")), level.availablePriceLevels)
        assertEquals(listOf(1, 2), (p1.configurableOptions[1] as PassengerCountProductOption).availableNumberOfPassengers)
        // A required authorization is one option, not one per step that reads the key.
        assertEquals(listOf("AuthorizationPermission"), p1.configurableOptions.drop(2).map { it.optionKey })
        // Destructuring takes the first three required options; the enabled check below shows
        // there are exactly three.
        val (stop, date, relation) = p1.customRequiredOptions
        assertEquals(mapOf("type" to "stop"), (stop as StartStopProductOption).filter)
        assertEquals(DateTimeProductOption.Type.FIXED_TIME, (date as DateTimeProductOption).type)
        // The fixed-time range spans 30 days, that is 30 × 86,400 = 2,592,000 seconds between min
        // and max, with 5 seconds allowed either way.
        assertEquals(30.0 * 86_400, date.maxDateTime!! - date.minDateTime!!, 5.0)
        assertEquals("2100", (relation.actualData as net.belteria.ticketing.data.RelationArea).id)
        // Only the relation option starts enabled; the stop and date options start off.
        assertEquals(listOf(false, false, true), p1.customRequiredOptions.map { it.enabled })
        assertTrue(p1.customOptionalOptions.single() is PassengerInfoProductOption)

        val child = p1.childProducts.first()
        // The child's short description is its price level's label, "Stufe A" for level A.
        assertEquals(listOf("P1-A", "Single A", "Level A", "Stufe A"), listOf(child.efaId, child.name, child.priceLevelDisplay, child.shortDescription))
        assertEquals(listOf(Price(2.5), Price(3.9)), p1.childProducts.map { it.price })
        assertEquals(listOf(1, 2), p1.childProducts.map { it.numberOfPassenger })

        // Without the selected language the fallback's text, else the first given.
        val inFrench = products("fr").getValue("P1")
        // In French the description comes out as "One ride", the short description stays "Kurz",
        // and the child's level label stays "Stufe A".
        assertEquals(listOf("One ride", "Kurz", "Stufe A"), listOf(inFrench.description, inFrench.shortDescription, inFrench.childProducts.first().shortDescription))
    }

    @Test
    fun eachTariffsValidatorMakesItsOptionsAndAnUnknownTariffGetsNone() {
        val products = products("de")
        // Each option is rendered as "key/subType"; only the relation option carries a subtype,
        // "TicketType".
        assertEquals(
            listOf("RelationId/TicketType", "PriceLevel/", "EavCode/", "RouteAreas/", "ExtraTariffAreas/", "PriceLevelCode/"),
            products.getValue("W1").configurableOptions.map { "${it.optionKey}/${it.optionSubType}" })
        assertEquals("X", products.getValue("W1").configurableOptions.last().actualData)
        val rvv = products.getValue("R1").configurableOptions
        // Indices used below: 1 is the parking place, 4 the relation, 7 the product number and 8
        // the area choice.
        assertEquals(
            listOf("PriceLevel", "ParkingPlace", "StartStop", "DateTime", "RelationId", "OriginZoneId", "TargetZoneId", "ProductNumber", "AreaChoice", "LicensePlate"),
            rvv.map { it.optionKey })
        assertEquals(listOf("P+R East", "P+R West"), (rvv[1] as ParkingPlaceProductOption).availableParkingPlaces)
        assertTrue(rvv[4] is RelationIdStopZoneProductionOption)
        // The product number "777" comes with the option marked fixed.
        assertEquals(listOf("777", true), (rvv[7] as ProductNumberProductOption).let { listOf(it.actualData, it.isFixed) })
        assertEquals("North", rvv[8].actualData)
        val vrn = products.getValue("N1").configurableOptions
        assertEquals(listOf("PriceLevel", "StartStop", "EndStop", "RelationId", "OriginStopTariffAuthorityAssignedId"), vrn.map { it.optionKey })
        assertEquals(listOf("101"), (vrn[3] as RelationIdTariffAreaProductOption).actualData!!.map { it.id })
        assertEquals(emptyList<ProductOption<*>>(), products.getValue("U1").configurableOptions)
    }

    @Test
    fun tripResultListBuildsItsOwnOptions() = runBlocking {
        // trip.json is served from the same folder and read through the trip-result path, not the
        // direct-list path.
        val (list, error) = generator.generateProductListForTripResults(url("trip.json"))
        assertNull(error)
        val product = list!!.single()
        // Products from this path carry Source_FromJP instead of Source_DirectPurchase.
        assertEquals(Product.Source_FromJP, product.source)
        val options = product.configurableOptions
        // Indices used below: 1 PriceLevelCode, 2 PassengerCount, 5 DateTime, 9 AreaChoice, 12
        // OriginStopTariffAuthorityAssignedId, 14 ExtraTariffAreas.
        assertEquals(
            listOf("AuthorizationPermission", "PriceLevelCode", "PassengerCount", "StartStop", "EndStop", "DateTime", "RelationId",
                "OriginZoneName", "EavCode", "AreaChoice", "ProductNumber", "RouteAreas", "OriginStopTariffAuthorityAssignedId",
                "PassengerInfo", "ExtraTariffAreas"),
            options.map { it.optionKey })
        assertEquals(listOf(1, 2), (options[2] as PassengerCountProductOption).availableNumberOfPassengers)
        val date = options[5] as DateTimeProductOption
        assertEquals(DateTimeProductOption.Type.MONTH_YEAR, date.type)
        assertFalse(date.enabled)
        // A given value becomes both the initial and the current data of the option.
        assertEquals(listOf("v", "v"), (options[9] as AreaChoiceProductOption).let { listOf(it.initialData, it.actualData) })
        assertEquals(listOf(false, true), listOf(options[12].enabled, (options[14] as ExtraTariffAreasProductOption).isSorted))
        assertEquals(listOf("c", "c"), listOf(options[1].initialData, options[1].actualData))
    }

    @Test
    fun listErrorsComeBackAsValues() = runBlocking {
        // A null URL is handled inside the generator and comes back as InternalError in the pair.
        assertEquals(TicketingErrorCodes.InternalError.code, generator.generateProductList(null).second!!.code)
        val (list, error) = generator.generateProductList(url("missing.json"))
        // The server's 404 is passed through as the error code, with no list.
        assertEquals(null to 404, list to error!!.code)
    }
}
