/*
 * Runs the four tariff validators against the products generated from products.json, which a
 * ProductListServer serves, with an EfaServer answering the EFA lookups that some validators make.
 * start() generates the list once per test, and product() hands out a fresh copy decoded from
 * JSON, so a test can change options without touching the shared list. The checks cover turning a
 * data form into its product, leading credits and bought tickets back to theirs, and direct
 * validation followed by setting up the active child. Validators answer data forms and credits
 * through callbacks, which fromForm and local variables turn into return values.
 */
package net.belteria.ticketing

import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.ISO8601Formatter
import net.belteria.efa.model.EFA
import net.belteria.ticketing.blueprint.CreditRestrictions
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.blueprint.ProductListGenerator
import net.belteria.ticketing.data.DefaultProductDataForm
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.RelationKey
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.ShoppingCartItem
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.toMyTickets
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.validator.RVVTariffValidator
import net.belteria.ticketing.validator.TariffValidator
import net.belteria.ticketing.validator.VRNTariffValidator
import net.belteria.ticketing.validator.VRSTariffValidator
import net.belteria.ticketing.validator.WTBTariffValidator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.EfaServer
import stubs.servers.ProductListServer

/**
 * The validators on the products of src/test/resources/ticketing/products.json: data forms,
 * credits and bought tickets matched to products, and products validated per tariff against the
 * EFA stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ValidatorRulesTest {

    /**
     * Both servers start in start() and stop in stop().
     */
    private lateinit var lists: HttpServer
    private lateinit var efaServer: HttpServer
    private lateinit var efa: EFA
    private lateinit var products: List<Product>
    private val vrs = VRSTariffValidator()
    private val wtb = WTBTariffValidator()
    private val rvv = RVVTariffValidator()
    private val vrn = VRNTariffValidator()
    /**
     * One login passed to every direct validation.
     */
    private val login = LoginParameters("token")
    /**
     * Handed to setUpActiveChildProduct; no server answers at its base URL here.
     */
    private val shop = ShopBackend("key", "app", "http://127.0.0.1:1", "voucher", "shop")

    @Before
    fun start() = runBlocking {
        // The same resource folder the list test serves.
        lists = ProductListServer.start(File(javaClass.getResource("/ticketing/products.json")!!.toURI()).parentFile)
        efaServer = EfaServer.start(0)
        // The EFA client aimed at the EfaServer's port, under the vrr path.
        efa = EFA(baseUrl = "http://127.0.0.1:${efaServer.address.port}/vrr/")
        // If the list comes back null, setup fails at the !! instead of inside a test.
        products = ProductListGenerator(listOf(vrs, wtb, rvv, vrn))
            .generateProductList("http://127.0.0.1:${lists.address.port}/products.json").first!!
    }

    @After
    fun stop() {
        lists.stop(0)
        efaServer.stop(0)
    }

    /**
     * The JSON round trip gives separate option objects; first() throws if no product has the id.
     */
    private fun product(efaId: String) = Product.fromJson(products.first { it.efaId == efaId }.toJson())!!

    /**
     * Takes the first option of type T among all of the product's options, and throws if there is
     * none.
     */
    private inline fun <reified T : ProductOption<*>> Product.option(): T = allProductOptions().filterIsInstance<T>().first()

    /**
     * The defaults describe a valid form for child P1-A of P1 in area 2100 at level A; each error
     * case changes one argument.
     */
    private fun form(
        efaId: String = "P1-A", areaNumber: String = "2100", useQuota: Int = 1, validFrom: String = "2030-05-17T06:00:00Z",
        priceLevel: String = "A", tariff: String = "", areaRestriction: String? = null
    ) = DefaultProductDataForm(
        priceLevel = priceLevel, relationKeys = listOf(RelationKey(id = "2100", name = "City", areas = listOf(RelationArea("a", "A")))),
        price = 2.5, efaId = efaId, tariff = tariff, validFrom = validFrom, originStop = TicketStop(id = "de:1"),
        areaNumber = areaNumber, useQuota = useQuota, passengerCount = 2, productNumber = "PN", zones = listOf("z1"),
        targetZone = "z9", areaRestriction = areaRestriction
    )

    /** What the validator hands its listener. */
    private fun fromForm(validator: TariffValidator, form: DefaultProductDataForm): Pair<Product?, BelteriaError?> = runBlocking {
        // Set by the callback; the !! fails if the validator returned without calling it.
        var answer: Pair<Product?, BelteriaError?>? = null
        validator.validateProductDataForm(form, products, efa) { product, error -> answer = product to error }
        answer!!
    }

    @Test
    fun aDataFormBecomesItsOriginalProductWithTheFormsChoicesFixed() {
        // The child id P1-A leads back to its parent P1.
        assertEquals("P1", vrs.getOriginalProduct(form(), products, true)?.efaId)
        // An empty efaId finds no product.
        assertNull(vrs.getOriginalProduct(form(efaId = ""), products, true))
        // The RVV validator finds no parent for P1-A, but it does find one for R1-1.
        assertNull(rvv.getOriginalProduct(form(), products, true))
        assertEquals("R1", rvv.getOriginalProduct(form(efaId = "R1-1"), products, true)?.efaId)

        val (product, error) = fromForm(vrs, form())
        assertNull(error)
        // The form's child becomes the active child, with the form's area and a single price
        // level.
        val child = product!!.activeChildProduct!!
        assertEquals(listOf("P1-A", "2100", "A"), listOf(child.efaId, child.areaNumber, child.priceLevels.single()))
        // The price of 2.5 comes from the form, and the passengerCount of 2 becomes the child's
        // number of passengers.
        assertEquals(listOf(2.5, 2.0), listOf(child.price.total, child.numberOfPassenger.toDouble()))
        // The product built from the form carries no custom required or optional options.
        assertEquals(emptyList<ProductOption<*>>(), product.customRequiredOptions + product.customOptionalOptions)
        val date = product.option<DateTimeProductOption>()
        // The date option's value, minimum and maximum all equal the form's validFrom, so
        // distinct() leaves one entry.
        assertEquals(listOf(ISO8601Formatter.parse("2030-05-17T06:00:00Z")), listOf(date.actualData, date.minDateTime, date.maxDateTime).distinct())
        assertEquals("de:1", product.option<StartStopProductOption>().actualData?.id)
        assertEquals("2100", product.option<RelationIdValueProductionOption>().actualData?.id)
        // The form's price level is marked fixed.
        assertTrue(product.configurableOptions.filterIsInstance<PriceLevelProductionOption>().single().isFixed)

        // The RVV/VRN rule fixes the target zone the form names too.
        val (zoneProduct, _) = fromForm(rvv, form(efaId = "R1-1", priceLevel = "1", tariff = "rvv"))
        // The origin zone comes from the form's zones, and the target zone from its targetZone.
        assertEquals(listOf("z1", "z9"), listOf(zoneProduct!!.option<OriginZoneIdProductOption>().actualData, zoneProduct.option<TargetZoneIdProductOption>().actualData))
    }

    @Test
    fun aDataFormMissingWhatItsProductNeedsGivesItsError() {
        // Each case breaks one field: a parent id where a child id belongs, an empty area, a quota
        // of 0, an unknown child P9-A, an empty validFrom and an empty price level.
        val cases = listOf(
            form(efaId = "P1") to ProductDataFormErrorCodes.NotValidEfaId,
            form(areaNumber = "") to ProductDataFormErrorCodes.EmptyAreaNumber,
            form(useQuota = 0) to ProductDataFormErrorCodes.UseQuotaIsLessThanOne,
            form(efaId = "P9-A") to ProductDataFormErrorCodes.NoMatchingProduct,
            form(validFrom = "") to ProductDataFormErrorCodes.EmptyValidFromDate,
            form(priceLevel = "") to ProductDataFormErrorCodes.EmptyPriceLevel,
        )
        for (validator in listOf(vrs, rvv)) for ((form, code) in cases) {
            // RVV products are named R1, so the ids are rewritten: P1-A becomes R1-A and P9-A
            // becomes R9-A.
            val matching = if (validator === rvv) form.copy(efaId = form.efaId.replace("P1", "R1")) else form
            // The failure message names the validator's tariff key and the case's code.
            assertEquals("${validator.tariffKey} $code", code.code, fromForm(validator, matching).second!!.code)
        }
        // The product's area restriction must match; the RVV/VRN rule also checks the form's tariff.
        val restricted = products.map { if (it.efaId == "P1") it.copy(areaRestriction = "north") else it }
        runBlocking {
            vrs.validateProductDataForm(form(areaRestriction = "south"), restricted, efa) { _, e -> assertEquals(ProductDataFormErrorCodes.AreaRestrictionNotMet.code, e!!.code) }
        }
        // The form's tariff "RVV" does not match the VRN product.
        assertEquals(ProductDataFormErrorCodes.NotValidTariff.code, fromForm(vrn, form(efaId = "N1-3", tariff = "RVV")).second!!.code)
        // WTB asks the EFA for the details first; a ticket type product needs the form's relation areas.
        val noAreas = form(efaId = "W1-7").copy(relationKeys = listOf(RelationKey(id = "5")))
        assertEquals(ProductDataFormErrorCodes.EmptyRelationArea.code, fromForm(wtb, noAreas).second!!.code)
    }

    @Test
    fun creditsAndBoughtTicketsLeadBackToTheirProduct() = runBlocking {
        // A shop order with a credit of 5 rides for W1, as ListOrdersV2 and CreateOrder answer it.
        val order = OrderResult.fromJson(
            """{"ID":7,"BookingDate":"2030-05-01T10:00:00Z","Tickets":[{"ID":70,"TicketId":"W1-1","TicketClass":"W1",
            "PriceLevel":"B","AllowedQuota":5,"UsedQuota":1,"TicketType":"Ticket",
            "Details":[{"ID":700,"QrCode":"QR","RouteArea":[{"Id":"r","Name":"Route"}],"Holder":"Ada"}]}]}"""
        )!!
        // toMyTickets turns the order's one ticket into a credit followed by a ride.
        val (credit, ride) = order.toMyTickets()
        credit as CreditMyTicket
        ride as PurchasedMyTicket
        // Both carry ticket id 70, and the ride takes detail 700 with its QR code and holder.
        assertEquals(listOf("70", "70", "700", "QR", "Ada"), listOf(credit.orderTicketId, ride.orderTicketId, ride.orderTicketDetailId, ride.barcode, ride.ticketHolderFullName))
        assertEquals(listOf(RelationArea("r", "Route")), ride.routeAreas)
        // The credit lists its ride.
        assertEquals(listOf(ride), credit.purchasedMyTickets)

        for (validator in listOf(wtb, vrn)) {
            var answer: Pair<Product?, BelteriaError?>? = null
            // The credit's ticket class is W1, so VRN gets a copy naming its own product N1.
            val ticket = if (validator === vrn) credit.copy(ticketClass = "N1") else credit
            validator.validateCreditMyTicketForProduct(ticket, products) { p, e -> answer = p to e }
            val level = answer!!.first!!.option<PriceLevelProductionOption>()
            // The ticket's price level B is chosen and fixed.
            assertEquals(listOf(PriceLevel("B"), true), listOf(level.actualData, level.isFixed))
            // An empty ticket id cannot name a product.
            validator.validateCreditMyTicketForProduct(ticket.copy(ticketId = ""), products) { _, e -> answer = null to e }
            assertEquals(ProductDataFormErrorCodes.NotValidEfaId.code, answer!!.second!!.code)
            // A class that no product has finds no match.
            validator.validateCreditMyTicketForProduct(ticket.copy(ticketClass = "Z"), products) { _, e -> answer = null to e }
            assertEquals(ProductDataFormErrorCodes.NoMatchingProduct.code, answer!!.second!!.code)
        }
        // Repurchasing with class R1 and level 1 leads to product R1.
        val (again, error) = rvv.repurchaseProductFromMyTicket(ride.copy(ticketClass = "R1", priceLevel = "1"), products, efa)
        assertNull(error)
        // Unlike a credit, a repurchase leaves the level not fixed.
        assertEquals(listOf("R1", "1", "false"), again!!.option<PriceLevelProductionOption>().let { listOf(again.efaId, it.actualData?.value, "${it.isFixed}") })
        // The ride's own class W1 is not an RVV product.
        assertEquals(ProductDataFormErrorCodes.NoMatchingProduct.code, rvv.repurchaseProductFromMyTicket(ride, products, efa).second!!.code)
    }

    /**
     * Changes and returns the same product: level as given, and every start stop set to the stop
     * the EFA lookups below answer for.
     */
    private fun Product.choose(level: String): Product = apply {
        option<PriceLevelProductionOption>().actualData = PriceLevel(level)
        allProductOptions().filterIsInstance<StartStopProductOption>().forEach { it.actualData = TicketStop(id = "de:20009289", name = "Hbf") }
    }

    /**
     * Direct validation runs first; only when it returns no error is the active child set up, and
     * that step's error, if any, is returned.
     */
    private fun validate(validator: TariffValidator, product: Product, efa: EFA? = this.efa): BelteriaError? = runBlocking {
        validator.validateProduct(product, true, null, efa, login)
            ?: validator.setUpActiveChildProduct(product, true, efa, shop, login, ShoppingCart())
    }

    @Test
    fun vrsAndWtbValidateTheirProducts() {
        // With the flag false and no EFA client, P1 as generated raises no error.
        assertNull(runBlocking { vrs.validateProduct(product("P1"), false, null, null, login) })
        val p1 = product("P1").choose("B")
        // Level B picks child P1-B in area 2100, whose detail also becomes the main ticket detail.
        assertNull(validate(vrs, p1))
        assertEquals(listOf("P1-B", "2100"), listOf(p1.activeChildProduct!!.efaId, p1.activeChildProduct!!.areaNumber))
        assertEquals("P1-B", p1.mainTicketDetail!!.id)
        // A level no child is sold at cannot be combined with a ticket-product relation.
        val noChild = product("P1").copy(
            configurableOptions = listOf(PriceLevelProductionOption(emptyList(), actualData = PriceLevel("C")), RelationIdTicketProductProductOption(), DateTimeProductOption()),
            customRequiredOptions = emptyList(), childProducts = listOf(ChildProduct(efaId = "P1-A"), ChildProduct(efaId = "P1-B"))
        )
        assertEquals(TicketingErrorCodes.NotValidCombination.code, runBlocking { vrs.validateProduct(noChild, true, null, efa, login) }!!.code)
        // Without a chosen zone, or without a relation and a selected child, no child is chosen.
        for (unchosen in listOf(noChild, noChild.copy(configurableOptions = listOf(DateTimeProductOption())))) {
            assertEquals(TicketingErrorCodes.NotValidCombination.code, runBlocking { vrs.setUpActiveChildProduct(unchosen, true, efa, shop, login, ShoppingCart()) }!!.code)
        }
        // Only children with a price level offer one.
        val mixed = jsonTicketingParser.decodeFromString(ParentProductBlueprint.serializer(), """{"Tariff": "VRS", "EfaId": "P2", "Name": "Mixed",
            |"ProductValidFrom": "2020-01-01T00:00:00Z", "ProductChild": [{"EfaId": "P2-A", "PriceLevel": ["A"], "Persons": []}, {"EfaId": "P2-0"}]}""".trimMargin())
        // Options are generated for the PriceLevel and Persons keys, in that order.
        val options = vrs.generateConfigurableAndCustomProductOptions(mixed, Json.parseToJsonElement("""{"PriceLevel": null, "Persons": null}""").jsonObject, emptyMap(), false, true)
        // Only P2-A contributes a level, and the empty Persons list gives no passenger counts.
        assertEquals(listOf("A"), (options[0] as PriceLevelProductionOption).availablePriceLevels.map { it.value })
        assertEquals(emptyList<Int>(), (options[1] as PassengerCountProductOption).availableNumberOfPassengers)

        // WTB loads the ticket types of a ticket-type product first; other purchases need no lookup here.
        val w1 = product("W1")
        // Validating W1 fills its ticket-type relation's available data from the EFA with one
        // type, "day".
        assertNull(runBlocking { wtb.validateProduct(w1, true, null, efa, login) })
        assertEquals(listOf("day"), w1.option<RelationIdTicketTypeProductionOption>().availableDataList.map { it.id })
        // With the flag false, a fresh W1 passes as well.
        assertNull(runBlocking { wtb.validateProduct(product("W1"), false, null, efa, login) })
        // A fixed price level, as a data form or credit sets it, stays through direct validation.
        val fixed = product("W1").copy(configurableOptions = listOf(
            PriceLevelProductionOption(listOf(PriceLevel("B")), actualData = PriceLevel("B"), isFixed = true), RelationIdValueProductionOption(actualData = RelationArea("2100", "City"))))
        assertNull(runBlocking { wtb.validateProduct(fixed, true, null, efa, login) })
        assertEquals(PriceLevel("B"), fixed.option<PriceLevelProductionOption>().actualData)
    }

    @Test
    fun aCreditInTheCartCountsForItsOwnProductOnly() = runBlocking {
        // A WTB credit product restricted on ticket class, with a price of 9.0 and a detail naming
        // its own productID.
        fun credit(productId: String) = Product(
            tariff = "WTB", efaId = productId, name = productId, totalCredit = 5, creditRestrictions = CreditRestrictions(listOf("Ticket/TicketClass")),
            configurableOptions = emptyList(), customRequiredOptions = emptyList(), customOptionalOptions = emptyList(), childProducts = emptyList(),
            activeChildProduct = ChildProduct(efaId = "$productId-1", price = Price(9.0), ticketDetail = TicketDetail(properties = mapOf("productID" to productId)))
        )
        // The cart holds a credit for W7.
        val cart = ShoppingCart().apply { addToShoppingCart(ShoppingCartItem(product = credit("W7"))) }
        val w8 = credit("W8")
        // Setting up W8 with that cart succeeds and keeps W8's price of 9.0, so W7's credit does
        // not apply to it.
        assertNull(wtb.setUpActiveChildProduct(w8, false, efa, shop, login, cart))
        assertEquals(Price(9.0), w8.activeChildProduct!!.price)
    }

    @Test
    fun rvvAndVrnValidateTheirProductsThroughTheirEfaLookups() {
        // Without an EFA client, RVV reports BackendNotConfigured.
        assertEquals(TicketingErrorCodes.BackendNotConfigured.code, validate(rvv, product("R1").choose("1"), efa = null)!!.code)
        // The level is set, but no start stop is chosen.
        val noStop = product("R1").apply { option<PriceLevelProductionOption>().actualData = PriceLevel("1") }
        assertEquals(TicketingErrorCodes.NotValidStop.code, validate(rvv, noStop)!!.code)
        // N1 left unchosen also lacks a stop.
        assertEquals(TicketingErrorCodes.NotValidStop.code, validate(vrn, product("N1"))!!.code)

        // RVV: the stop's zones at the level, the only one chosen; it names the origin and target zones.
        val r1 = product("R1").choose("1")
        assertNull(validate(rvv, r1))
        val zone = r1.option<RelationIdStopZoneProductionOption>()
        // The zone option records the chosen stop and the level 1.
        assertEquals(listOf("de:20009289", "1"), listOf(zone.stopId, zone.priceLevel))
        // The zone's tariff area, the origin zone and the only target zone all come out as the
        // stop id, as the EFA server answers it.
        assertEquals("de:20009289", zone.actualData!!.tariffArea)
        assertEquals("de:20009289", r1.option<OriginZoneIdProductOption>().actualData)
        assertEquals(listOf("de:20009289"), r1.option<TargetZoneIdProductOption>().availableZones)
        // Child R1-1 is chosen, with an empty area number.
        assertEquals(listOf("R1-1", ""), listOf(r1.activeChildProduct!!.efaId, r1.activeChildProduct!!.areaNumber))

        // VRN: the stop's id at the tariff authority and the tickets from the start area.
        val n1 = product("N1").choose("3")
        assertNull(validate(vrn, n1))
        // The stop's id at the tariff authority comes back as the stop id itself.
        assertEquals("de:20009289", n1.option<OriginStopTariffAuthorityAssignedIdProductOption>().actualData)
        // The destination stays disabled.
        assertEquals(false, n1.option<RelationIdTariffAreaProductOption>().isDestinationEnabled)
        // Child N1-3 in start area 101 is chosen, and its detail also becomes the main detail.
        assertEquals(listOf("N1-3", "101"), listOf(n1.activeChildProduct!!.efaId, n1.activeChildProduct!!.areaNumber))
        assertEquals("N1-3", n1.mainTicketDetail!!.id)
    }
}
