/*
 * Checks the rules held by Product and its options without any server: JSON round trips, when a
 * product counts as purchasable, equality for checking, the Order built from a product, and how
 * date options derive their start date. everyOption() builds one option of each type holding data,
 * so a single round trip or equality check covers every option serializer at once. product()
 * builds a minimal VRS product whose option lists a test can replace. Options are mutable objects
 * that several tests change in place between assertions, so the order of steps within a test
 * matters.
 */
package net.belteria.ticketing

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.data.DefaultProductDataForm
import net.belteria.ticketing.data.ProductInstance
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.RelationKey
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.ZoneInfo
import net.belteria.ticketing.data.personalization.TicketEntitlement
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MyTicketValidityState
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.ShoppingCartItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules a product rests on: its JSON, whether it can be bought, equality and the order made of it. */
@RunWith(RobolectricTestRunner::class)
class ProductRulesTest {

    /**
     * A shared stop; its name and place name become the order's "Centre, Springfield".
     */
    private val stop = TicketStop(id = "de:1", name = "Centre", placeName = "Springfield")

    /** One option of every type, with data and the body properties set. */
    private fun everyOption(): List<ProductOption<*>> = listOf(
        AreaChoiceProductOption(actualData = "North"),
        AuthorizationPermissionProductionOption(actualData = TicketEntitlement(id = 1, userId = 2, annotation = null)),
        DateTimeProductOption.createFixedTime(DateTime(hour = 6, minute = 0), DateTime(2030, 1, 1), null).copy(actualData = DateTime(2030, 5, 17)),
        EavCodeProductOption(actualData = "E"),
        EndStopProductOption(actualData = stop),
        ExtraTariffAreasProductOption(actualData = listOf("a1"), isSorted = true),
        LicensePlateProductOption().apply { actualData = "K-AB 1" },
        OriginStopTariffAuthorityAssignedIdProductOption(actualData = "4711"),
        OriginZoneIdProductOption(actualData = "z1"),
        OriginZoneNameProductOption(actualData = "Zone 1"),
        ParkingPlaceProductOption(listOf("P1")).apply { actualData = "P1" },
        PassengerCountProductOption(listOf(1, 2)).apply { actualData = 2 },
        PassengerInfoProductOption().apply { actualData = Passenger(Gender.DIVERSE, "Kim", "Lee", DateTime(2000, 2, 3)) },
        PriceLevelCodeProductOption(actualData = "c"),
        PriceLevelProductionOption(listOf(PriceLevel("A", "Adult")), actualData = PriceLevel("A", "Adult")),
        ProductNumberProductOption(actualData = "777"),
        RelationIdProductInstanceProductionOption(actualData = ProductInstance(id = "i1"), priceLevel = "A").apply { availableDataList = listOf(ProductInstance(id = "i1")) },
        RelationIdStopZoneProductionOption(actualData = ZoneInfo(zones = listOf("z1"), areaNumber = "9")).apply { stopId = "de:1"; requestedTime = DateTime(2030, 1, 1) },
        RelationIdTariffAreaProductOption(actualData = listOf(RelationArea("101", "Mannheim"))).apply { isDestinationEnabled = true },
        RelationIdTicketProductProductOption(parameters = mapOf("net" to "vrs")).apply { selectedEfaId = "P1-A" },
        RelationIdTicketTypeProductionOption(type = "day", actualData = TicketDetail(id = "t", properties = mapOf("EAV Kode" to "9"))),
        RelationIdValueProductionOption(actualData = RelationArea("2100", "City")),
        RequiredTicketClassProductOption(actualData = PriceLevel("1")),
        RequiredTicketNumberProductOption(actualData = "42"),
        RouteAreasProductOption(actualData = listOf(RelationArea("r", "Route"))),
        StartStopProductOption(filter = mapOf("type" to "stop")).apply { actualData = stop; enabled = false },
        TargetZoneIdProductOption(listOf("z2"), actualData = "z2"),
        TargetZoneNameProductOption(actualData = "Zone 2"),
    )

    /**
     * The defaults leave the price level unset with level A on offer, the start stop disabled, the
     * passenger info empty and one child P1-A sold at level A. The purchasability test depends on
     * each of these defaults.
     */
    private fun product(
        configurable: List<ProductOption<*>> = listOf(PriceLevelProductionOption(listOf(PriceLevel("A")))),
        required: List<ProductOption<*>> = listOf(StartStopProductOption().apply { enabled = false }),
        optional: List<ProductOption<*>> = listOf(PassengerInfoProductOption())
    ) = Product(
        tariff = "VRS", efaId = "P1", name = "Single", fromPrice = Price(2.5),
        configurableOptions = configurable, customRequiredOptions = required, customOptionalOptions = optional,
        childProducts = listOf(ChildProduct(efaId = "P1-A", priceLevels = listOf("A")))
    )

    @Test
    fun productsCartsFormsAndOrdersComeBackFromJsonUnchanged() {
        // The selected child and the custom properties are set so that they too must survive the
        // round trip.
        val product = product(configurable = everyOption()).apply { selectedChild = childProducts.first(); customProperties = JsonObject(mapOf("k" to JsonPrimitive(1))) }
        val json = product.toJson()
        // Options go as [class name, object], so the "type" of date and ticket type options encodes.
        assertTrue(json.contains("""["net.belteria.ticketing.DateTimeProductOption",{"enabled":true,"optionKey":"DateTime""""))
        // fromJson gives null when decoding fails, and the !! turns that into a test failure.
        val back = Product.fromJson(json)!!
        // Equality after decoding shows that every field survives, and re-encoding to the same
        // string shows that encoding is stable.
        assertEquals(product, back)
        assertEquals(json, back.toJson())
        // What Dart sends back without the defaults reads the same.
        assertEquals(json, jsonTicketingParser.decodeFromString(Product.serializer(), jsonTicketingParser.encodeToString(Product.serializer(), product)).toJson())

        // A cart holding the product must keep it through the cart's own JSON, checked both as
        // text and as the decoded product.
        val cart = ShoppingCart().apply { addToShoppingCart(ShoppingCartItem(product = product)) }
        assertEquals(cart.toJson(), ShoppingCart.fromJson(cart.toJson())!!.toJson())
        assertEquals(product, ShoppingCart.fromJson(cart.toJson())!!.getShoppingCartItems().single().product)

        // A data form with a relation key, a stop and a zone must decode equal to itself.
        val form = DefaultProductDataForm(priceLevel = "A", efaId = "P1-A", relationKeys = listOf(RelationKey(id = "2100")), originStop = stop, zones = listOf("z1"))
        assertEquals(form, DefaultProductDataForm.fromJson(form.toJson()))

        // generateOrder reads the active child, so a child with a ticket detail is set on a copy
        // of the product.
        val order = product.copy(activeChildProduct = ChildProduct(efaId = "P1-A", ticketDetail = TicketDetail())).generateOrder()
        assertEquals(order, jsonTicketingParser.decodeFromString(Order.serializer(), jsonTicketingParser.encodeToString(Order.serializer(), order)))
        // One list holds three different MyTicket subclasses, so equality after decoding shows
        // that each keeps its subtype.
        val tickets = CreateOrderRequestResult(listOf(PurchasedMyTicket(ticketId = "T"), CreditMyTicket(allowedQuota = 5), ExternalMyTicket(userId = "u")), "https://pay", null)
        assertEquals(tickets, CreateOrderRequestResult.fromJson(tickets.toJson()))
    }

    @Test
    fun aProductIsPurchasableOnlyWithEveryEnabledOptionValid() {
        // With the default product the price level has no value, so the check fails.
        val product = product()
        assertFalse(product.isPurchasable())
        (product.configurableOptions[0] as PriceLevelProductionOption).actualData = PriceLevel("A")
        // Required options are switched on by the check: the start stop now counts and is empty.
        assertFalse(product.isPurchasable())
        assertTrue(product.customRequiredOptions[0].enabled)
        (product.customRequiredOptions[0] as StartStopProductOption).actualData = stop
        // Now every enabled option holds a valid value.
        assertTrue(product.isPurchasable())

        // A level not on offer fails; a disabled option is not checked.
        (product.configurableOptions[0] as PriceLevelProductionOption).actualData = PriceLevel("B")
        // B is not among the offered levels, which hold only A.
        assertFalse(product.isPurchasable())
        product.configurableOptions[0].enabled = false
        // Disabling the option takes it out of the check, so the unavailable B no longer matters.
        assertTrue(product.isPurchasable())

        // The selected child's required option replaces the product's option of the same key.
        (product.customRequiredOptions[0] as StartStopProductOption).actualData = null
        // The product's own start stop is empty here, so the product can only pass through the
        // child's option.
        product.selectedChild = ChildProduct(customRequiredOptions = listOf(StartStopProductOption().apply { actualData = stop }))
        assertTrue(product.isPurchasable())

        // Optional options are checked when set: a passenger needs both names.
        (product.customOptionalOptions[0] as PassengerInfoProductOption).actualData = Passenger(Gender.MALE, "Max", "", null)
        // The empty last name makes the set passenger invalid.
        assertFalse(product.isPurchasable())
        // The selected child's optional option replaces the product's option of the same key too.
        product.selectedChild = product.selectedChild!!.copy(customOptionalOptions = listOf(PassengerInfoProductOption().apply { actualData = Passenger(Gender.MALE, "Max", "Muster", null) }))
        assertTrue(product.isPurchasable())
    }

    @Test
    fun relationOptionsAndTicketDatesWithoutValuesGiveAnAnswer() {
        // A ticket detail whose list of relation keys is empty.
        val noKeys = TicketDetail(id = "t", relationKeys = emptyList())
        // The ticket-product relation needs relation keys, so it is invalid here.
        assertFalse(RelationIdTicketProductProductOption(actualData = noKeys).isProductOptionValid())
        // The ticket-type relation accepts the same detail once it is among its available data.
        assertTrue(RelationIdTicketTypeProductionOption(actualData = noKeys).apply { availableDataList = listOf(noKeys) }.isProductOptionValid())
        // A purchased ticket with only its id set reports HISTORIC as its state.
        assertEquals(MyTicketValidityState.HISTORIC, PurchasedMyTicket(ticketId = "T").getValidityState())
    }

    @Test
    fun productsAreEqualForCheckingWithTheSameIdNamePriceAndOptionsInOrder() {
        val product = product(configurable = everyOption())
        // The decoded copy has equal content but its own separate option objects.
        val same = Product.fromJson(product.toJson())!!
        assertTrue(product.isEqualForChecking(same))
        // deepEquals compares the combined option lists element by element.
        assertTrue(product.allProductOptions().deepEquals(same.allProductOptions()))
        assertFalse(product.isEqualForChecking(null))

        (same.configurableOptions[0] as AreaChoiceProductOption).actualData = "South"
        // Changing one value on the copy breaks equality and leaves the original untouched, which
        // shows that option data is compared and that the copy's options are separate objects.
        assertFalse(product.isEqualForChecking(same))
        // The same options in reversed order are unequal, so order counts.
        assertFalse(product.configurableOptions.deepEquals(product.configurableOptions.reversed()))
        // A different from price alone is enough for the products to differ.
        assertFalse(product.isEqualForChecking(product.copy(fromPrice = Price(3.0))))
        // Two empty lists count as deep-equal.
        assertTrue(emptyList<ProductOption<*>>().deepEquals(emptyList()))
    }

    @Test
    fun theOrderCarriesTheChosenOptionsAndTheTicketDetails() {
        // A date option with the default type, holding 17 May 2030 at 15:00.
        val date = DateTimeProductOption(actualData = DateTime(2030, 5, 17, 15, 0))
        // The detail supplies the print text, tax rate, validity end, time validity, traveller
        // count and product id that the order reads.
        val detail = TicketDetail(
            priceLevel = "A", taxPercent = 7.0, validTo = "2030-05-18T03:00:00Z", timeValidity = "DAY",
            properties = mapOf("priceLevelPrintText" to "Adult", "travellers_individuals" to "3", "productID" to "PID")
        )
        // One set option of each kind that generateOrder reads, including a product number "x"
        // that the order does not use; the copy then adds a credit of 5, the active child and the
        // main detail.
        val product = product(
            configurable = listOf(
                StartStopProductOption().apply { actualData = stop }, date, PriceLevelProductionOption(listOf(PriceLevel("A")), actualData = PriceLevel("A")),
                PassengerInfoProductOption().apply { actualData = Passenger(Gender.FEMALE, "Ada", "Byron", DateTime(2000, 2, 3)) },
                ProductNumberProductOption(actualData = "x"), OriginZoneIdProductOption(actualData = "z1"), OriginZoneNameProductOption(actualData = "Zone 1"),
                ExtraTariffAreasProductOption(actualData = listOf("a1")), RouteAreasProductOption(actualData = listOf(RelationArea("r", "Route"))),
                RequiredTicketClassProductOption(actualData = PriceLevel("1"))
            )
        ).copy(totalCredit = 5, activeChildProduct = ChildProduct(efaId = "P1-A", name = "Single A", areaNumber = "2100", price = Price(2.5), useQuota = 2, ticketDetail = detail), mainTicketDetail = detail)

        val order = product.generateOrder()
        // Traced: the ticket id and name come from the active child, "VRS" is lowercased to "vrs",
        // the origin and originName come from the stop as its id and "name, placeName",
        // ticketClass is the product's efaId, the price level is the print text "Adult" rather
        // than "A", and the product number is the detail's "PID" rather than "x".
        assertEquals(
            listOf("P1-A", "Single A", "vrs", "2100", "de:1", "Centre, Springfield", "P1", "Adult", "PID", "z1", "Zone 1", "1"),
            listOf(order.ticketId, order.ticket, order.tariff, order.areaNumber, order.origin, order.originName, order.ticketClass,
                order.priceLevel, order.productNumber, order.zone, order.zoneName, order.requiredTicketClass)
        )
        // The price is the child's total of 2.5, and the VAT rate is the detail's taxPercent.
        assertEquals(listOf(2.5, 7.0), listOf(order.price, order.vatRate))
        // allowedQuota is the totalCredit of 5, useQuota is the child's 2, a
        // travellers_individuals value of "3" gives 2 extra persons, and "DAY" gives a
        // timeValidity of 3.
        assertEquals(listOf(5, 2, 2, 3), listOf(order.allowedQuota, order.useQuota, order.extraPersonNum, order.timeValidity))
        // The order's date is the date option's value in its string form.
        assertEquals(date.actualData.toString(), order.dateTime)
        // The end date copies the detail's validTo text unchanged.
        assertEquals("2030-05-18T03:00:00Z", order.dateTimeUntil)
        // The passenger becomes a map, with FEMALE written as "f" and the birth date in DateTime's
        // string form.
        assertEquals(mapOf("FirstName" to "Ada", "LastName" to "Byron", "Gender" to "f", "Dob" to DateTime(2000, 2, 3).toString()), order.purchaseUser)
        // The tariff areas come from the extra-tariff-areas option.
        assertEquals(listOf("a1"), order.purchaseTicketDetail!!.tariffAreas)
        // With no options and no active child, the order has no purchase ticket detail.
        assertNull(product.copy(configurableOptions = emptyList(), activeChildProduct = null).generateOrder().purchaseTicketDetail)
    }

    @Test
    fun theStartDateFollowsTheTypeOfTheDateOption() {
        // The chosen value for every case below: 17 May 2030 at 15:00.
        val day = DateTime(2030, 5, 17, 15, 0)
        // Fixed time keeps the chosen day and takes the option's time of 08:30.
        assertEquals(DateTime(2030, 5, 17, 8, 30), DateTimeProductOption.createFixedTime(DateTime(hour = 8, minute = 30), null, null).copy(actualData = day).orderDateTime)
        // Month and year moves to the first of the month at midnight, so 17 May 2030 becomes 1 May
        // 2030.
        assertEquals(DateTime(2030, 5, 1), DateTimeProductOption.createMonthAndYear(DateTime(hour = 0, minute = 0), null, null).copy(actualData = day).orderDateTime)
        // Date and time keeps the chosen value as it is.
        assertEquals(day, DateTimeProductOption.createDateAndTime(null, null).copy(actualData = day).orderDateTime)
        // A given start is kept when the option is fixed, and replaced by the chosen value when it
        // is not.
        assertEquals(DateTime(2031, 1, 1), DateTimeProductOption(actualData = day, isFixed = true, orderDateTime = DateTime(2031, 1, 1)).orderDateTime)
        assertEquals(day, DateTimeProductOption(actualData = day, orderDateTime = DateTime(2031, 1, 1)).orderDateTime)
        // Decoding works the start out from the date the app chose.
        val chosen = Product.fromJson(product(configurable = listOf(DateTimeProductOption(type = DateTimeProductOption.Type.MONTH_YEAR))).toJson()
            .replaceFirst(""""actualData":null""", """"actualData":"${day}""""))!!
        // The MONTH_YEAR option decoded with 17 May 2030 15:00 as its value gives 1 May 2030 as
        // its start.
        assertEquals(DateTime(2030, 5, 1), (chosen.configurableOptions[0] as DateTimeProductOption).orderDateTime)

        // The order's date: now for FIXED_NOW and for a day or month more than 15 minutes past, else the start.
        val now = DateTime()
        // FIXED_NOW gives the current time, within 5 seconds.
        assertTrue(secondsFromNow(generateDateTime(DateTimeProductOption(type = DateTimeProductOption.Type.FIXED_NOW))) < 5)
        // A fixed time one hour in the past is replaced by the current time.
        assertTrue(secondsFromNow(generateDateTime(DateTimeProductOption(type = DateTimeProductOption.Type.FIXED_TIME, actualData = now + -3600))) < 5)
        val recent = DateTimeProductOption(type = DateTimeProductOption.Type.DATE_TIME, actualData = now + -3600)
        // A date and time one hour in the past is sent as chosen.
        assertEquals(recent.actualData.toString(), generateDateTime(recent))
        // Without a value the text is empty and the option is invalid, while FIXED_NOW is valid
        // without a value.
        assertEquals("", generateDateTime(DateTimeProductOption()))
        assertFalse(DateTimeProductOption().isProductOptionValid())
        assertTrue(DateTimeProductOption(type = DateTimeProductOption.Type.FIXED_NOW).isProductOptionValid())
    }

    /**
     * The distance between a timestamp text and now, in seconds either way; a text that cannot be
     * parsed fails the test through the !!.
     */
    private fun secondsFromNow(text: String) = kotlin.math.abs(ISO8601Formatter.parse(text)!!.secondsSinceNow())
}
