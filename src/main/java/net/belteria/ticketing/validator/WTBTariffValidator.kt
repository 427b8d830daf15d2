/*
 * Fills in and checks the product options of products under the "WTB" tariff, using ticket type
 * and ticket detail requests sent to an EFA backend through DefaultTicketingEfaNetworkProvider. It
 * also builds those options from a JSON blueprint and rebuilds products from an external data
 * form, a credit ticket or an earlier ticket. For a direct purchase, validateProduct first loads
 * the ticket type list. Once a ticket type is chosen, it fetches the ticket details and stores the
 * child product on the Product. setUpActiveChildProduct later reads that child product to fetch
 * the price and main ticket detail. The options are changed in place on the Product, so the order
 * of calls matters.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import net.belteria.common.error.BelteriaError
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.efa.model.EFA
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.EavCodeProductOption
import net.belteria.ticketing.ExtraTariffAreasProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelCodeProductOption
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdTicketTypeProductionOption
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.RouteAreasProductOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.ProductDataFormError
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.add
import net.belteria.ticketing.extension.searchForProductOption
import net.belteria.ticketing.extension.toStringMap
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider

/**
 * Validator chosen for products whose tariff matches the "WTB" key; every product lookup below
 * compares tariffs with this key, ignoring case.
 */
class WTBTariffValidator : TariffValidator() {
    override val tariffKey: String
        get() = "WTB"

    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters
    ): BelteriaError? {

        // Direct purchases get the full relation id setup; all other calls only refresh the extra
        // tariff and route areas. Both branches need a non-null EFA backend.
        if (isDirectPurchase) return setUpRelationIdProductOption(product = product, efaBackend = efaBackend!!)
        return setUpExtraTariffItems(product = product, efaBackend = efaBackend!!)
    }

    /**
     * Works in two stages. If the ticket type option has no choices yet, it loads them and stops.
     * Otherwise it fetches details for the chosen ticket type, then fetches details again for the
     * relation id value option, if there is one. Each fetch copies the areas, product number and
     * price levels into the matching options.
     */
    private suspend fun setUpRelationIdProductOption(
        product: Product,
        efaBackend: EFA
    ): BelteriaError? {
        val relationIdTicketTypeProductOption = product.searchForProductOption(
            "RelationId",
            "TicketType"
        ) as RelationIdTicketTypeProductionOption?
        val dateTimeProductOption =
            product.searchForProductOption("DateTime") as DateTimeProductOption?
        val priceLevelCodeProductOption =
            product.searchForProductOption("PriceLevelCode") as PriceLevelCodeProductOption?

        if (relationIdTicketTypeProductOption != null && relationIdTicketTypeProductOption.availableDataList.isEmpty()) {

            // Runs only while the ticket type list is still empty. It returns right after loading,
            // so the details stages wait until a later call, after a ticket type has been chosen.
            val ticketingRequestProvider = DefaultTicketingEfaNetworkProvider(efaBackend)
            val typ = relationIdTicketTypeProductOption.type
            // The tariff is lowercased for the ticket type request, while the detail requests
            // below pass it unchanged; a missing tariff becomes an empty string.
            val tariff = product.tariff?.lowercase() ?: ""
            // With no DateTime option or order date, the current time is used.
            val date = dateTimeProductOption?.orderDateTime ?: DateTime()
            val tuple = ticketingRequestProvider.requestTicketType(tariff, date, typ)
            // The provider answers with a pair of data and error; any error ends the setup and is
            // returned to the caller.
            if (tuple.second != null) return tuple.second
            // A null list leaves the option empty, so the next call tries to load it again.
            tuple.first?.let { relationIdTicketTypeProductOption.availableDataList = it }
            return null
        }
        var relationId: String? = null
        // Runs once a ticket type has been chosen, even when its choice list is already filled.
        if (relationIdTicketTypeProductOption != null && relationIdTicketTypeProductOption.actualData != null) {
            // The relation id is the id of the chosen ticket type's first relation key, or null
            // when it has none; it is sent with the detail request and later becomes the child's
            // area number.
            relationId = relationIdTicketTypeProductOption.actualData?.relationKeys?.firstOrNull()?.id
            val ticketingRequestProvider = DefaultTicketingEfaNetworkProvider(efaBackend)
            val tariff = product.tariff ?: ""
            // Here the chosen ticket type's own id is requested, not product.efaId as in the stage
            // below.
            val efaId = relationIdTicketTypeProductOption.actualData?.id ?: ""
            val date = dateTimeProductOption?.orderDateTime ?: DateTime()
            val tuple =
                ticketingRequestProvider.requestTicketDetails(tariff, efaId, date, relationId)
            if (tuple.second != null) return tuple.second
            val priceDataList = tuple.first
            val eavCodeProductionOption =
                product.searchForProductOption("EavCode") as EavCodeProductOption?
            if (eavCodeProductionOption != null) {
                // The EAV code comes from the chosen ticket type's "EAV Kode" property, not from
                // the fetched details.
                if (relationIdTicketTypeProductOption.actualData != null) eavCodeProductionOption.actualData =
                    relationIdTicketTypeProductOption.actualData!!.properties["EAV Kode"]
            }
            // Extra tariff areas are overwritten only when the first relation key of the details
            // has non-empty scope areas; otherwise the earlier value stays.
            val extraTariffAreasProductOption =
                product.searchForProductOption("ExtraTariffAreas") as ExtraTariffAreasProductOption?
            if (extraTariffAreasProductOption != null) if (!priceDataList?.relationKeys?.firstOrNull()?.scopeAreas.isNullOrEmpty()) extraTariffAreasProductOption.actualData =
                priceDataList?.relationKeys?.firstOrNull()?.scopeAreas
            val routeAreasProductOption =
                product.searchForProductOption("RouteAreas") as RouteAreasProductOption?
            if (routeAreasProductOption != null) {
                // Route areas follow the same rule: an empty or missing area list keeps what the
                // option already holds.
                if (!priceDataList?.relationKeys?.firstOrNull()?.areas.isNullOrEmpty()) routeAreasProductOption.actualData =
                    priceDataList?.relationKeys?.firstOrNull()?.areas
            }
            // A details result without a "productID" property sets the product number to an empty
            // string.
            val productNumberProductOption =
                product.searchForProductOption("ProductNumber") as ProductNumberProductOption?
            if (productNumberProductOption != null && priceDataList != null) productNumberProductOption.actualData =
                priceDataList.properties["productID"] ?: ""

            // The code is taken in order of precedence: the "priceLevelCode" property, then
            // "priceLevelPublished", then the detail's priceLevel field. For example, details
            // holding only priceLevelPublished give that value. A fixed code from the blueprint is
            // never replaced.
            if (priceLevelCodeProductOption != null && !priceLevelCodeProductOption.isFixed && priceDataList != null) {
                priceLevelCodeProductOption.actualData =
                    if (priceDataList.properties.containsKey("priceLevelCode")) priceDataList.properties["priceLevelCode"]
                    else if (priceDataList.properties.containsKey("priceLevelPublished")) priceDataList.properties["priceLevelPublished"]
                    else priceDataList.priceLevel
            }
            val priceLevelProductionOption =
                product.searchForProductOption("PriceLevel") as PriceLevelProductionOption?
            if (priceLevelProductionOption != null) {
                // The fetched price level is wrapped in a PriceLevel, or stays null when the
                // details carry none.
                val priceLevel =
                    tuple.first?.priceLevel?.let { PriceLevel(it) }
                if (!priceLevelProductionOption.isFixed) {
                    priceLevelProductionOption.actualData = priceLevel
                    // A non-fixed option then offers exactly one level, the fetched one.
                    priceLevelProductionOption.availablePriceLevels = listOf(priceLevel!!)
                }
                // The child product pairs the chosen ticket type's id with the relation id found
                // above, using empty strings for missing values. The relation id value stage below
                // and setUpActiveChildProduct read it back.
                val efaId = relationIdTicketTypeProductOption.actualData!!.id
                val areaNumber = relationId ?: ""
                product.activeChildProduct =
                    ChildProduct(efaId = efaId ?: "", areaNumber = areaNumber)
            }
        }

        // Products without a relation id value option end here with success. This is also the only
        // exit after the ticket type stage when no such option exists.
        val relationIdValueProductionOption = product.searchForProductOption(
            "RelationId",
            "Value"
        ) as RelationIdValueProductionOption? ?: return null

        val mainRelationId = product.mainTicketDetail?.relationKeys?.firstOrNull()?.id
        // Precedence for the relation id: an area number already on the child product (possibly
        // the one set just above), then the main ticket detail's first relation key id, then the
        // id chosen in the value option. For example, with no child product and a main relation id
        // "A", "A" is requested.
        relationId =
            if (product.activeChildProduct != null && product.activeChildProduct?.areaNumber != null) product.activeChildProduct?.areaNumber
            else if (mainRelationId == null) relationIdValueProductionOption.actualData?.id else mainRelationId

        val ticketingRequestProvider = DefaultTicketingEfaNetworkProvider(efaBackend)
        val tariff = product.tariff ?: ""
        // Unlike the ticket type stage, this request uses the product's own efaId.
        val efaId = product.efaId
        val date = dateTimeProductOption?.orderDateTime ?: DateTime()
        val tuple =
            ticketingRequestProvider.requestTicketDetails(tariff, efaId, date, relationId)
        if (tuple.second != null) return tuple.second
        val priceDataList = tuple.first

        val extraTariffAreasProductOption =
            product.searchForProductOption("ExtraTariffAreas") as ExtraTariffAreasProductOption?
        if (extraTariffAreasProductOption != null) {
            val ticketDetailAreas = priceDataList?.relationKeys?.firstOrNull()?.scopeAreas
            val mainTicketDetailAreas =
                product.mainTicketDetail?.relationKeys?.firstOrNull()?.scopeAreas
            if (!ticketDetailAreas.isNullOrEmpty() || !mainTicketDetailAreas.isNullOrEmpty())
                // An empty fetched list counts as missing, so the main ticket detail's scope areas
                // are used instead. For example, fetched [] and main [x] give [x].
                extraTariffAreasProductOption.actualData =
                    ticketDetailAreas?.ifEmpty { null } ?: mainTicketDetailAreas
        }
        val routeAreasProductOption =
            product.searchForProductOption("RouteAreas") as RouteAreasProductOption?
        if (routeAreasProductOption != null) {
            val priceDataListAreas = priceDataList?.relationKeys?.firstOrNull()?.areas
            // Unlike the extra tariff areas, route areas have no fallback to the main ticket
            // detail here.
            if (!priceDataListAreas.isNullOrEmpty()) routeAreasProductOption.actualData =
                priceDataListAreas
        }
        val productNumberProductOption =
            product.searchForProductOption("ProductNumber") as ProductNumberProductOption?
        if (productNumberProductOption != null && priceDataList != null) productNumberProductOption.actualData =
            priceDataList.properties["productID"] ?: ""

        // Same precedence as in the ticket type stage, now applied to the details of the value
        // option's relation id.
        if (priceLevelCodeProductOption != null && !priceLevelCodeProductOption.isFixed && priceDataList != null) {
            priceLevelCodeProductOption.actualData =
                if (priceDataList.properties.containsKey("priceLevelCode")) priceDataList.properties["priceLevelCode"]
                else if (priceDataList.properties.containsKey("priceLevelPublished")) priceDataList.properties["priceLevelPublished"]
                else priceDataList.priceLevel
        }

        val priceLevelProductionOption =
            product.searchForProductOption("PriceLevel") as PriceLevelProductionOption?
        if (priceLevelProductionOption != null) {
            val priceLevel =
                tuple.first?.priceLevel?.let { PriceLevel(it) }
            // A fixed price level, as a data form or credit ticket sets it, is kept.
            if (!priceLevelProductionOption.isFixed) {
                priceLevelProductionOption.actualData = priceLevel
                // Replaces the offered levels with the single fetched level.
                priceLevelProductionOption.availablePriceLevels = listOf(priceLevel!!)
            }
            val activeProductEfaId = product.efaId
            // The child product is rebuilt from the product's efaId and the value option's chosen
            // id, or an empty string. This replaces any child product set in the ticket type
            // stage.
            val activeProductAreaNumber = relationIdValueProductionOption.actualData?.id ?: ""
            product.activeChildProduct =
                ChildProduct(efaId = activeProductEfaId, areaNumber = activeProductAreaNumber)
        }

        return null
    }

    /**
     * Path for purchases that are not direct. It fetches ticket details only to refresh the extra
     * tariff areas and route areas, and it returns null when the product has no relation id value
     * option.
     */
    private suspend fun setUpExtraTariffItems(product: Product, efaBackend: EFA): BelteriaError? {
        val relationIdValueProductionOption = product.searchForProductOption(
            "RelationId",
            "Value"
        ) as RelationIdValueProductionOption? ?: return null
        val dateTimeProductOption =
            product.searchForProductOption("DateTime") as DateTimeProductOption?

        val mainRelationId = product.mainTicketDetail?.relationKeys?.firstOrNull()?.id
        // Unlike the direct path, the value option's own selection is never used. The child's area
        // number comes first, then the main ticket detail's relation id, which may leave the
        // request without a relation id.
        val relationId = product.activeChildProduct?.areaNumber ?: mainRelationId

        val ticketingRequestProvider = DefaultTicketingEfaNetworkProvider(efaBackend)
        val tariff = product.tariff ?: ""
        val efaId = product.efaId
        val date = dateTimeProductOption?.orderDateTime ?: DateTime()
        val tuple =
            ticketingRequestProvider.requestTicketDetails(tariff, efaId, date, relationId)
        // A request error is returned before any option changes.
        if (tuple.second != null) return tuple.second
        val priceDataList = tuple.first

        val extraTariff =
            product.searchForProductOption("ExtraTariffAreas") as ExtraTariffAreasProductOption?
        if (extraTariff != null) {
            val ticketDetailAreas = priceDataList?.relationKeys?.firstOrNull()?.scopeAreas
            val mainTicketDetailAreas =
                product.mainTicketDetail?.relationKeys?.firstOrNull()?.scopeAreas
            if (!ticketDetailAreas.isNullOrEmpty() || !mainTicketDetailAreas.isNullOrEmpty())
                // The fetched scope areas win unless they are empty or null, in which case the
                // main ticket detail's areas are used.
                extraTariff.actualData =
                    ticketDetailAreas?.ifEmpty { null } ?: mainTicketDetailAreas
        }

        val routeAreas =
            product.searchForProductOption("RouteAreas") as RouteAreasProductOption?
        if (routeAreas != null) {
            // Route areas already set, for example from a data form or an earlier direct setup,
            // are never overwritten on this path.
            if (routeAreas.actualData == null) {
                val priceDataListAreas = priceDataList?.relationKeys?.firstOrNull()?.areas
                val mainTicketDetailAreas =
                    product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas
                // When both sources are empty, the option stays null and the method ends early
                // with success.
                if (priceDataListAreas.isNullOrEmpty() && mainTicketDetailAreas.isNullOrEmpty()) {
                    return null
                }
                // The same fallback as for the extra tariff areas: an empty fetched list gives way
                // to the main ticket detail's areas.
                routeAreas.actualData =
                    priceDataListAreas?.ifEmpty { null } ?: mainTicketDetailAreas
            }
        }
        return null
    }

    /**
     * Completes the child product that validateProduct stored, by fetching its details and copying
     * the name, price and ticket detail. Then it runs the inherited credit check. Both fetch
     * blocks apply only to direct purchases, and when a product has both relation id options, the
     * second block's result replaces the first one's.
     */
    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters,
        shoppingCart: ShoppingCart
    ): BelteriaError? {
        val ticketTypeProductionOption = product.searchForProductOption(
            "RelationId",
            "TicketType"
        ) as RelationIdTicketTypeProductionOption?
        val eavCodeProductOption =
            product.searchForProductOption("EavCode") as EavCodeProductOption?
        val priceLevelProductionOption =
            product.searchForProductOption("PriceLevel") as PriceLevelProductionOption?
        val dateTimeProductOption =
            product.searchForProductOption("DateTime") as DateTimeProductOption?

        if (ticketTypeProductionOption != null && isDirectPurchase) {
            // Requests the details of the stored child product. Without a child product, an empty
            // efaId and no relation id are sent.
            val ticketDetailTuple =
                DefaultTicketingEfaNetworkProvider(efaBackend!!).requestTicketDetails(
                    product.tariff ?: "",
                    product.activeChildProduct?.efaId ?: "",
                    dateTimeProductOption?.orderDateTime ?: DateTime(),
                    product.activeChildProduct?.areaNumber
                )
            if (ticketDetailTuple.second != null) return ticketDetailTuple.second
            // The EAV code is taken again from the chosen ticket type, as in validateProduct.
            if (eavCodeProductOption != null && ticketTypeProductionOption.actualData != null) {
                eavCodeProductOption.actualData =
                    ticketTypeProductionOption.actualData!!.properties["EAV Kode"]
            }
            val fetchedLevel =
                ticketDetailTuple.first?.priceLevel?.let { PriceLevel(it) }
            // A price level fixed by a data form or credit ticket must equal the level the backend
            // now reports. Any difference, including a missing fetched level, rejects the purchase
            // as NotValidCombination.
            if (priceLevelProductionOption != null && priceLevelProductionOption.isFixed && priceLevelProductionOption.actualData != fetchedLevel) {
                return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")
            }
            // The copy keeps every other field of the child product. A missing gross price becomes
            // a price of 0.0, and a null child product stays null.
            product.activeChildProduct = product.activeChildProduct?.copy(
                name = product.name,
                price = Price(ticketDetailTuple.first?.priceBrutto ?: 0.0),
                ticketDetail = ticketDetailTuple.first
            )
            // The main ticket detail is stored as a copy, separate from the object held in the
            // child's ticketDetail.
            product.mainTicketDetail = ticketDetailTuple.first?.copy()
        }

        val relationIdValueProductionOption =
            product.searchForProductOption("RelationId", "Value") as RelationIdValueProductionOption?

        if (relationIdValueProductionOption != null && isDirectPurchase) {
            // No relation id is passed here, so the details cover the child's efaId alone.
            val ticketDetailTuple =
                DefaultTicketingEfaNetworkProvider(efaBackend!!).requestTicketDetails(
                    product.tariff ?: "",
                    product.activeChildProduct?.efaId ?: "",
                    dateTimeProductOption?.orderDateTime ?: DateTime()
                )
            if (ticketDetailTuple.second != null) return ticketDetailTuple.second

            product.activeChildProduct = product.activeChildProduct?.copy(
                name = product.name,
                price = Price(ticketDetailTuple.first?.priceBrutto ?: 0.0),
                ticketDetail = ticketDetailTuple.first
            )
            // Here the main ticket detail and the child's ticketDetail hold the same object.
            product.mainTicketDetail = ticketDetailTuple.first
        }

        // The credit check runs only for a product with a child product and a total credit above
        // 1.
        if (product.activeChildProduct != null && product.totalCredit > 1) {
            checkAndAdjustAvailableCredit(product, shopBackend, loginParameters, shoppingCart)
        }

        return null
    }

    override fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>>,
        isExternal: Boolean,
        areOptionsEnabled: Boolean
    ): List<ProductOption<*>> {
        // Builds only the custom options from the blueprint list, copied into a new mutable list.
        val options = mutableListOf<ProductOption<*>>()
        options.addAll(
            generateCustomProductOptions(
                blueprintListObject = blueprintListObject,
                prefilledProductOptions = prefilledProductOptions,
                isExternal = isExternal,
                areOptionsEnabled = areOptionsEnabled
            )
        )
        return options
    }

    /**
     * Turns blueprint keys into product options in a fixed order: relation id, price level, origin
     * stop, valid-from date, EAV code, product number, route areas, extra tariff areas, price
     * level code and ticket holder. Keys that are absent add no option.
     */
    override fun generateCustomProductOptions(
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>>,
        isExternal: Boolean,
        areOptionsEnabled: Boolean
    ): List<ProductOption<*>> {
        val options = mutableListOf<ProductOption<*>>()

        // Nested keys are read in capitalized or lowercase form, with the capitalized one
        // preferred. Type "tickettype" gives a ticket type option, "value" gives a value option,
        // and any other type adds nothing. A prefilled "RelationId" option replaces a new one in
        // both cases.
        if (blueprintListObject.containsKey("RelationId")) {
            val relationIdObject = blueprintListObject["RelationId"] as JsonObject?
            val relationIdType =
                (relationIdObject?.get("Type") ?: relationIdObject?.get("type"))?.jsonPrimitive?.content
            val relationIdTicketType =
                (relationIdObject?.get("TicketType")
                    ?: relationIdObject?.get("tickettype"))?.jsonPrimitive?.content
            // Missing or false Hidden means the option is visible.
            val relationIdHidden =
                (relationIdObject?.get("Hidden") ?: relationIdObject?.get("hidden"))?.jsonPrimitive?.boolean == true
            val relationIdValues =
                (relationIdObject?.get("Values") ?: relationIdObject?.get("values")) as JsonArray?
            if (relationIdType == "tickettype") options.add(
                (prefilledProductOptions["RelationId"]
                    ?: RelationIdTicketTypeProductionOption(
                        type = relationIdTicketType ?: "",
                        isVisible = !relationIdHidden
                    ).apply {
                        enabled = true
                    })
            ) else if (relationIdType == "value") {
                val availableDataList = mutableListOf<RelationArea>()
                relationIdValues?.let {
                    for (value in it) {
                        // Entries that are not JSON objects are skipped; each object's Value and
                        // Name become one selectable area.
                        if (value is JsonObject) availableDataList.add(
                            RelationArea(
                                id = value["Value"]?.jsonPrimitive?.content,
                                name = value["Name"]?.jsonPrimitive?.content
                            )
                        )
                    }
                }
                options.add(
                    (prefilledProductOptions["RelationId"]
                        ?: RelationIdValueProductionOption(
                            isVisible = !relationIdHidden
                        ).apply {
                            enabled = true
                            // The first listed area is preselected; with no Values, the selection
                            // stays null.
                            actualData = availableDataList.firstOrNull()
                            this.availableDataList = availableDataList
                        })
                )
            }
        }

        // Added whenever the key exists, whatever its value, and enabled only when options are
        // enabled.
        if (blueprintListObject.containsKey("PriceLevel")) options.add(
            prefilledProductOptions["PriceLevel"] ?: PriceLevelProductionOption(
                availablePriceLevels = mutableListOf()
            ).apply {
                enabled = areOptionsEnabled
                actualData =
                    if (availablePriceLevels.size == 1) availablePriceLevels.firstOrNull() else null
            }
        )

        if (blueprintListObject.containsKey("OriginStop")) {
            // A JSON null origin stop gives a plain start stop option.
            if (blueprintListObject["OriginStop"] is JsonNull) options.add(
                prefilledProductOptions["StartStop"] ?: StartStopProductOption().apply {
                    enabled = areOptionsEnabled
                }
            ) else {
                // An origin stop object yields an option only when it has Hidden set to false.
                // Without Hidden, or with Hidden true, no start stop option is added. For example,
                // {"Hidden": false, "Filter": {...}} gives an option whose filter is the Filter
                // object as a string map.
                val originStop = blueprintListObject["OriginStop"] as JsonObject?
                if (originStop == null || (originStop.containsKey("Hidden") && originStop["Hidden"]?.jsonPrimitive?.boolean == false)) {
                    options.add(
                        prefilledProductOptions["StartStop"] ?: (StartStopProductOption()
                            .apply {
                                enabled = areOptionsEnabled
                                (originStop?.get("Filter") as JsonObject?)?.let { filter = it.toStringMap() }
                            })
                    )
                }
            }
        }

        if (blueprintListObject.containsKey("ValidFrom")) {
            // PreSale text has every "d" removed before it is parsed, so "30d" becomes 30. Text
            // that does not parse gives null, and then there is no upper date bound.
            val validFrom = blueprintListObject["ValidFrom"] as JsonObject
            var preSale: Int? =
                if (validFrom.containsKey("PreSale")) validFrom["PreSale"]!!.jsonPrimitive.content.replace(
                    "d",
                    ""
                ).toIntOrNull() else null
            val type = if (validFrom.containsKey("Type"))
                validFrom["Type"]!!.jsonPrimitive.content
            else null
            // The lambda runs only without a prefilled DateTime option, so "enabled" is set on new
            // options only. A prefilled option keeps its own state.
            options.add(
                prefilledProductOptions["DateTime"] ?: {
                    // "date" gives a fixed midnight time, "month" gives a month and year choice,
                    // and anything else, including a missing Type, gives a free date and time.
                    // External products get no lower or upper bound; otherwise the range runs from
                    // now to add(now, preSale).
                    if (type == "date") DateTimeProductOption.createFixedTime(
                        fixedTime = DateTime(hour = 0, minute = 0),
                        minDateTime = if (isExternal) null else DateTime(),
                        maxDateTime = if (isExternal) null else preSale?.let {
                            add(
                                DateTime(),
                                it
                            )
                        }
                    ) else if (type == "month") DateTimeProductOption.createMonthAndYear(
                        fixedTime = DateTime(hour = 0, minute = 0),
                        minDateTime = if (isExternal) null else DateTime(),
                        maxDateTime = if (isExternal) null else preSale?.let { add(DateTime(), it) }
                    ) else DateTimeProductOption.createDateAndTime(
                        minDateTime = if (isExternal) null else DateTime(),
                        maxDateTime = if (isExternal) null else preSale?.let {
                            add(
                                DateTime(),
                                it
                            )
                        }
                    )
                }.invoke().apply { enabled = areOptionsEnabled }
            )
        }

        // A JSON null EAV code gives a hidden, empty option that validateProduct fills later. A
        // string gives a fixed, hidden option with that code as its actual and initial value. No
        // prefilled option is used for this key.
        if (blueprintListObject.containsKey("EavCode")) if (blueprintListObject["EavCode"] is JsonNull) options.add(
            EavCodeProductOption(isVisible = false).apply {
                enabled = areOptionsEnabled
            }
        ) else {
            val eavCode = blueprintListObject["EavCode"]!!.jsonPrimitive.content
            options.add(
                EavCodeProductOption(
                    actualData = eavCode,
                    isFixed = true,
                    isVisible = false,
                    initialData = eavCode
                ).apply {
                    enabled = areOptionsEnabled
                }
            )
        }

        // Same scheme as the EAV code: JSON null leaves the number to be filled from the ticket
        // details, while a string fixes it.
        if (blueprintListObject.containsKey("ProductNumber")) if (blueprintListObject["ProductNumber"] is JsonNull) options.add(
            ProductNumberProductOption(isVisible = false).apply {
                enabled = areOptionsEnabled
            }
        ) else {
            val productNumber = blueprintListObject["ProductNumber"]!!.jsonPrimitive.content
            options.add(
                ProductNumberProductOption(
                    actualData = productNumber,
                    isFixed = true,
                    isVisible = false,
                    initialData = productNumber
                ).apply {
                    enabled = areOptionsEnabled
                }
            )
        }

        // Route areas start empty and hidden, and the ticket details fill them later.
        if (blueprintListObject.containsKey("RouteAreas")) options.add(
            RouteAreasProductOption(isVisible = false).apply {
                enabled = areOptionsEnabled
            }
        )

        // The blueprint key is "ExtraTariffArea"; the option it creates is hidden and optional.
        if (blueprintListObject.containsKey("ExtraTariffArea")) options.add(
            ExtraTariffAreasProductOption(isVisible = false, isOptional = true).apply {
                enabled = areOptionsEnabled
            }
        )

        if (blueprintListObject.containsKey("PriceLevelCode")) {
            // JSON null gives null content, leaving the code unfixed so validateProduct can set it
            // from the details. A string fixes the code to that value.
            val priceLevelCode = blueprintListObject["PriceLevelCode"]!!.jsonPrimitive.contentOrNull
            options.add(
                PriceLevelCodeProductOption(
                    isFixed = priceLevelCode != null,
                    isVisible = false,
                    initialData = priceLevelCode,
                    actualData = priceLevelCode
                ).apply {
                    enabled = areOptionsEnabled
                }
            )
        }

        // The passenger info option is always enabled, independent of areOptionsEnabled.
        if (blueprintListObject.containsKey("TicketHolder")) options.add(
            prefilledProductOptions["PassengerInfo"] ?: PassengerInfoProductOption().apply {
                enabled = true
            }
        )

        return options
    }

    /**
     * Finds the WTB product for a data form. An exact efaId match is tried first, then the part
     * before the first "-", so "X-Y" falls back to "X". An empty efaId gives null.
     */
    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        val efaId = productDataForm.efaId
        return if (efaId.isNotEmpty()) productList.firstOrNull {
            it.efaId == efaId && it.tariff.equals(
                tariffKey,
                ignoreCase = true
            )
        } ?: productList.firstOrNull {
            it.efaId == efaId.split("-").first() && it.tariff.equals(
                tariffKey,
                ignoreCase = true
            )
        } else null
    }

    /**
     * Rebuilds a product from an external data form. Every result, success or error, goes to the
     * listener rather than being returned, and each failure reports a null product with a
     * ProductDataFormError and stops. With a null listener, nothing is reported.
     */
    override suspend fun validateProductDataForm(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        efa: EFA,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ) {

        // The form's efaId must contain a "-". For example, "123-4" splits into ["123", "4"], and
        // only "123" is matched against the product list.
        val efaIds = productDataForm.efaId.split("-")
        if (efaIds.size < 2) {
            productFromProductDataFormListener?.invoke(
                null,
                ProductDataFormError(
                    code = ProductDataFormErrorCodes.NotValidEfaId.code,
                    message = "Efa id is not valid"
                )
            )
            return
        }

        if (!hasRequiredChildProductData(
                productDataForm = productDataForm,
                productFromProductDataFormListener = productFromProductDataFormListener
            )
        ) return

        val product = originalTripResultsProductList.firstOrNull {
            it.efaId == efaIds.first() && it.tariff.equals(
                tariffKey,
                ignoreCase = true
            )
        }

        if (product == null) {
            productFromProductDataFormListener?.invoke(
                null,
                ProductDataFormError(
                    code = ProductDataFormErrorCodes.NoMatchingProduct.code,
                    message = "There isn't a matching product"
                )
            )
            return
        }

        // Checked only when the product has an area restriction, and compared ignoring case.
        if (product.areaRestriction != null && !product.areaRestriction.equals(
                productDataForm.areaRestriction,
                ignoreCase = true
            )
        ) {
            productFromProductDataFormListener?.invoke(
                null,
                ProductDataFormError(
                    code = ProductDataFormErrorCodes.AreaRestrictionNotMet.code,
                    message = "The area restriction of the data form does not match the product's restriction"
                )
            )
            return
        }

        // The full form efaId, with its suffix, is requested together with the form's area number.
        // An unparsable validFrom falls back to the current time. The result is used only for the
        // price level code below.
        val ticketingRequestProvider = DefaultTicketingEfaNetworkProvider(efa)
        val ticketDetailsTuple =
            ticketingRequestProvider.requestTicketDetails(
                product.tariff ?: "",
                productDataForm.efaId,
                ISO8601Formatter.parse(productDataForm.validFrom) ?: DateTime(),
                productDataForm.areaNumber
            )

        val prOptionList = mutableListOf<ProductOption<*>>()
        // Each option is checked before it is copied, and the first one missing required form data
        // ends the method. Option kinds without a branch below, such as the passenger count, are
        // left out of the new product.
        for (prOption in product.allProductOptions()) {
            if (!hasRequiredProductOptionData(
                    prOption = prOption,
                    productDataForm = productDataForm,
                    productFromProductDataFormListener = productFromProductDataFormListener
                )
            ) return

            if (prOption is DateTimeProductOption) {
                val validFromDate = ISO8601Formatter.parse(productDataForm.validFrom)
                // Minimum, maximum, actual and order date are all set to validFrom, so the date
                // cannot be changed afterwards.
                prOptionList.add(
                    prOption.copy(
                        type = prOption.type,
                        isFixed = true,
                        actualData = validFromDate,
                        minDateTime = validFromDate,
                        maxDateTime = validFromDate,
                        orderDateTime = validFromDate
                    )
                )
            }
            else if (prOption is PriceLevelCodeProductOption) prOptionList.add(
                prOption.copy().apply {
                    // A failed request leaves the price level code null.
                    actualData = ticketDetailsTuple.first?.properties?.get("priceLevelCode")
                }
            )
            else if (prOption is PriceLevelProductionOption) prOptionList.add(
                prOption.copy(
                    isFixed = true,
                    actualData = PriceLevel(productDataForm.priceLevel),
                    availablePriceLevels = listOf(PriceLevel(productDataForm.priceLevel))
                ).apply {
                    // Fixing the level from the form is what setUpActiveChildProduct later
                    // compares against the backend's level.
                    actualData = PriceLevel(productDataForm.priceLevel)
                }
            )
            else if (prOption is RelationIdValueProductionOption) prOptionList.add(
                prOption.copy(
                    isFixed = true,
                    actualData = RelationArea(
                        id = productDataForm.relationKeys.firstOrNull()?.id ?: "",
                        name = productDataForm.relationKeys.firstOrNull()?.name ?: ""
                    ),
                    initialData = RelationArea(
                        id = productDataForm.relationKeys.firstOrNull()?.id ?: "",
                        name = productDataForm.relationKeys.firstOrNull()?.name ?: ""
                    )
                ).apply {
                    // The only selectable area is the form's first relation key; missing id or
                    // name become empty strings.
                    availableDataList = listOf(
                        RelationArea(
                            id = productDataForm.relationKeys.firstOrNull()?.id ?: "",
                            name = productDataForm.relationKeys.firstOrNull()?.name ?: ""
                        )
                    )
                }
            )
            else if (prOption is StartStopProductOption) prOptionList.add(
                prOption.copy(isFixed = true).apply {
                    actualData = productDataForm.originStop
                }
            )
            else if (prOption is ExtraTariffAreasProductOption) prOptionList.add(
                prOption.copy(isFixed = false, isOptional = true)
            )
            else if (prOption is RouteAreasProductOption) prOptionList.add(
                prOption.copy(isFixed = false).apply {
                    // Route areas come straight from the form's first relation key, and
                    // setUpExtraTariffItems then keeps them because they are no longer null.
                    actualData =
                        productDataForm.relationKeys.firstOrNull()?.areas
                }
            )
            else if (prOption is EavCodeProductOption) prOptionList.add(
                prOption.copy(isFixed = true, actualData = productDataForm.eavCode).apply {
                    actualData = productDataForm.eavCode
                }
            )

            else if (prOption is ProductNumberProductOption) prOptionList.add(
                prOption.copy(isFixed = true, actualData = productDataForm.productNumber).apply {
                    actualData = productDataForm.productNumber
                }
            )

            else if (prOption is PassengerInfoProductOption) prOptionList.add(prOption.copy())
        }

        // The new child product is built only from form data; the name falls back to the product
        // name when the form's ticket name is null or empty. The main ticket detail is cleared, so
        // later setups fall back to the child's area number.
        productFromProductDataFormListener?.invoke(
            product.copy(
                activeChildProduct = ChildProduct(
                    efaId = productDataForm.efaId,
                    name = if (productDataForm.ticketName.isNullOrEmpty()) product.name else productDataForm.ticketName!!,
                    shortDescription = product.shortDescription,
                    priceLevels = listOf(productDataForm.priceLevel),
                    areaNumber = productDataForm.areaNumber,
                    description = product.description,
                    price = Price(productDataForm.price),
                    numberOfPassenger = productDataForm.passengerCount,
                    useQuota = productDataForm.useQuota
                ), mainTicketDetail = null,
                configurableOptions = prOptionList,
                customRequiredOptions = emptyList(),
                customOptionalOptions = emptyList()
            ), null
        )
    }

    /**
     * Rebuilds a product from a credit ticket without any network call and reports through the
     * listener in the same way as the data form path. The product whose efaId equals the ticket
     * class is used.
     */
    override fun validateCreditMyTicketForProduct(
        creditTicket: CreditMyTicket,
        originalProductList: List<Product>,
        productFromCreditMyTicket: ((Product?, BelteriaError?) -> Unit)?
    ) {
        if (creditTicket.ticketId.isEmpty()) {
            productFromCreditMyTicket?.invoke(
                null, ProductDataFormError(
                    code = ProductDataFormErrorCodes.NotValidEfaId.code,
                    message = "Efa id is not valid"
                )
            )
            return
        }

        val product = originalProductList.firstOrNull {
            it.efaId == creditTicket.ticketClass && it.tariff.equals(
                tariffKey,
                ignoreCase = true
            )
        }

        if (product == null) {
            productFromCreditMyTicket?.invoke(
                null,
                ProductDataFormError(
                    code = ProductDataFormErrorCodes.NoMatchingProduct.code,
                    message = "There isn't a matching product"
                )
            )
            return
        }

        val prOptionList = mutableListOf<ProductOption<*>>()
        for (prOption in product.allProductOptions()) {
            // Only these option kinds are kept; any others are dropped from the rebuilt product.
            if (prOption is DateTimeProductOption) prOptionList.add(prOption.copy())
            else if (prOption is PriceLevelProductionOption) prOptionList.add(
                prOption.copy(
                    isFixed = true,
                    actualData = PriceLevel(creditTicket.priceLevel),
                    availablePriceLevels = listOf(PriceLevel(creditTicket.priceLevel))
                ).apply {
                    // The price level is fixed to the credit ticket's level, so
                    // setUpActiveChildProduct rejects the purchase if the backend now reports a
                    // different one.
                    actualData = PriceLevel(creditTicket.priceLevel)
                }
            )
            else if (prOption is RelationIdTicketTypeProductionOption) prOptionList.add(
                prOption.copy()
            )
            else if (prOption is EavCodeProductOption) prOptionList.add(prOption.copy())
            else if (prOption is PassengerInfoProductOption) prOptionList.add(prOption.copy())
            else if (prOption is ProductNumberProductOption) prOptionList.add(prOption.copy())
        }

        productFromCreditMyTicket?.invoke(
            product.copy(
                configurableOptions = prOptionList,
                customRequiredOptions = emptyList(),
                customOptionalOptions = emptyList(),
                mainTicketDetail = null
            ),
            null
        )
    }

    /**
     * Prepares a product for buying an earlier ticket again, returning the product or an error as
     * a pair. The ticket class selects the product, and the copied options are prefilled from the
     * ticket.
     */
    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, BelteriaError?> {
        val product = originalProductList.firstOrNull {
            it.efaId == myTicket.ticketClass && it.tariff.equals(
                tariffKey,
                ignoreCase = true
            )
        } ?: return Pair(
            null, ProductDataFormError(
                code = ProductDataFormErrorCodes.NoMatchingProduct.code,
                message = "There isn't a matching product"
            )
        )

        val prOptionList = mutableListOf<ProductOption<*>>()
        for (prOption in product.allProductOptions()) {
            if (prOption is DateTimeProductOption) prOptionList.add(prOption.copy())
            else if (prOption is PriceLevelProductionOption) prOptionList.add(
                prOption.copy(
                    availablePriceLevels = listOf(PriceLevel(myTicket.priceLevel))
                ).apply {
                    // The level is limited to the ticket's own but not fixed, unlike the credit
                    // and data form paths.
                    actualData = PriceLevel(myTicket.priceLevel)
                }
            )
            else if (prOption is RelationIdTicketTypeProductionOption) {
                val copiedOption = prOption.copy()
                // Ticket types are loaded for the current time, with the ticket's tariff
                // lowercased, as in the direct purchase setup.
                val ticketTypeTuple = DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketType(
                    myTicket.tariff.lowercase(),
                    DateTime(),
                    copiedOption.type
                )
                // When no list comes back, the copied option is added with its earlier choices.
                ticketTypeTuple.first?.let {
                    copiedOption.availableDataList = it
                    if (myTicket is PurchasedMyTicket) {
                        // For a purchased ticket, the entry whose first relation key id equals the
                        // ticket's area number is preselected, or null when none matches.
                        copiedOption.actualData = it.firstOrNull { area ->
                            area.relationKeys?.firstOrNull()?.id == myTicket.areaNumber
                        }
                    }
                }
                prOptionList.add(copiedOption)
            }
            else if (prOption is RelationIdValueProductionOption) {
                val copiedOption = prOption.copy()
                // The value option is narrowed to its current selection as the only choice.
                copiedOption.availableDataList = listOf(copiedOption.actualData!!)
                prOptionList.add(copiedOption)
            }
            else if (prOption is EavCodeProductOption) prOptionList.add(prOption.copy())
            else if (prOption is RouteAreasProductOption) prOptionList.add(prOption.copy())
            else if (prOption is PassengerInfoProductOption) prOptionList.add(prOption.copy())
            else if (prOption is ProductNumberProductOption) prOptionList.add(prOption.copy())
            else if (prOption is StartStopProductOption) prOptionList.add(
                prOption.copy().apply {
                    // Only a purchased ticket supplies an origin; other tickets get an empty id
                    // and name.
                    actualData = TicketStop(
                        id = if (myTicket is PurchasedMyTicket) myTicket.origin else "",
                        name = if (myTicket is PurchasedMyTicket) myTicket.originName else ""
                    )
                }
            )
            else if (prOption is PassengerCountProductOption) prOptionList.add(
                prOption.copy().apply {
                    // the passenger count is read from the last digit of the ticket id
                    actualData = if (myTicket is PurchasedMyTicket) {
                        val numberString = myTicket.ticketId
                        // Subtracting the Char '0' gives the digit's value, so a ticket id ending
                        // in '3' gives 3.
                        numberString[numberString.length - 1] - '0'
                    } else null
                }
            )
        }

        return Pair(
            product.copy(
                configurableOptions = prOptionList,
                customRequiredOptions = emptyList(),
                customOptionalOptions = emptyList(),
                mainTicketDetail = null
            ), null
        )
    }


    /**
     * Checks whether a [ProductDataForm] has the required data for a [ChildProduct]
     *
     * @param productDataForm The [ProductDataForm]
     * @param productFromProductDataFormListener Listener that receives the error when required data is missing
     *
     * @return true if all required data are present, otherwise false
     */
    private fun hasRequiredChildProductData(
        productDataForm: ProductDataForm,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ): Boolean {
        // An empty area number is reported first; only then is the use quota checked.
        if (productDataForm.areaNumber.isEmpty()) {
            productFromProductDataFormListener?.invoke(
                null,
                ProductDataFormError(
                    code = ProductDataFormErrorCodes.EmptyAreaNumber.code,
                    message = "AreaNumber is empty"
                )
            )
            return false
        }
        // The use quota must be at least 1; a value of 0, for example, is reported as
        // UseQuotaIsLessThanOne.
        if (productDataForm.useQuota < 1) {
            productFromProductDataFormListener?.invoke(
                null, ProductDataFormError(
                    code = ProductDataFormErrorCodes.UseQuotaIsLessThanOne.code,
                    message = "Use quota cannot be less than 1"
                )
            )
            return false
        }
        return true
    }

    /**
     * Checks whether the [ProductDataForm] has the data required by a [ProductOption]
     *
     * @param prOption The [ProductOption]
     * @param productDataForm The [ProductDataForm]
     * @param productFromProductDataFormListener Listener that receives the error when required data is missing
     *
     * @return true if all required data are present, otherwise false
     */
    private fun hasRequiredProductOptionData(
        prOption: ProductOption<*>,
        productDataForm: ProductDataForm,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ): Boolean {
        // Each rule applies to one option kind. A DateTime option needs validFrom, a price level
        // option needs priceLevel, and a ticket type option needs areas on the first relation key.
        if (prOption is DateTimeProductOption) {
            if (productDataForm.validFrom.isEmpty()) {
                productFromProductDataFormListener?.invoke(
                    null, ProductDataFormError(
                        code = ProductDataFormErrorCodes.EmptyValidFromDate.code,
                        message = "ValidFrom date is empty"
                    )
                )
                return false
            }
            return true
        }
        if (prOption is PriceLevelProductionOption) {
            if (productDataForm.priceLevel.isEmpty()) {
                productFromProductDataFormListener?.invoke(
                    null, ProductDataFormError(
                        code = ProductDataFormErrorCodes.EmptyPriceLevel.code,
                        message = "PriceLevel is empty"
                    )
                )
                return false
            }
            return true
        }
        if (prOption is RelationIdTicketTypeProductionOption) {
            if (productDataForm.relationKeys.firstOrNull()?.areas.isNullOrEmpty()) {
                productFromProductDataFormListener?.invoke(
                    null, ProductDataFormError(
                        code = ProductDataFormErrorCodes.EmptyRelationArea.code,
                        message = "RelationArea is empty"
                    )
                )
                return false
            }
            return true
        }
        // Every other option kind needs no form data.
        return true
    }
}
