/*
 * Configures and validates products of the "VRS" tariff, working mainly by changing the given
 * Product and its option objects in place. Blueprint JSON becomes product options in
 * generateConfigurableAndCustomProductOptions, which appends the output of
 * generateCustomProductOptions. In a direct purchase, validateProduct picks the child that matches
 * the chosen price level. It loads the relation area list and ticket details through
 * DefaultTicketingEfaNetworkProvider and fills the product number and origin zone options.
 * setUpActiveChildProduct then reads the chosen relation to pick a child, loads its details and
 * stores a priced copy as the active child. Product data forms go through checks in a fixed order,
 * and the result or first error goes to a listener callback.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.efa.model.EFA
import net.belteria.ticketing.AuthorizationPermissionProductionOption
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.EndStopProductOption
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.OriginZoneNameProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdTicketProductProductOption
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.TicketManager
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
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
 * Network results arrive as pairs, with the data in first and an error in second; every network
 * step here returns the error as soon as second is set.
 */
class VRSTariffValidator : TariffValidator() {

    /**
     * Compared case-insensitively with Product.tariff when a data form's product is looked up, so
     * "vrs" also matches.
     */
    override val tariffKey: String
        get() = "VRS"

    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters
    ): BelteriaError? {

        // Purchases that are not direct are accepted unchanged, with no child selection and no
        // network request.
        if (!isDirectPurchase) return null

        // Sets the selected (by pricelevel) childproduct as selected
        setSelectedChild(product)

        // A direct purchase needs a non-null EFA backend; the assertion throws when it is null.
        return setUpRelationIdProductOption(product, isDirectPurchase, efaBackend!!)
    }

    /**
     * Chooses product.selectedChild from the PriceLevel option's chosen value, then falls back to
     * the only child when exactly one exists.
     */
    private fun setSelectedChild(product: Product) {
        product.searchForProductOption("PriceLevel")?.let {
            val selectedPriceLevelProductOption = it as PriceLevelProductionOption

            // Retains selectedChild if it matches the selected pricelevel
            if (product.selectedChild?.priceLevels?.contains(selectedPriceLevelProductOption.actualData?.value) == true) return

            // Clears the selection to null when no child lists the chosen level; the single-child
            // rule below may still set one.
            product.selectedChild = product.childProducts.filter { child ->
                child.priceLevels.contains(selectedPriceLevelProductOption.actualData?.value)
            }.firstOrNull()
        }

        logger.debug(VRSTariffValidatorSetSelectedChildClosure)

        // Auto select if theres only 1 child
        if (product.childProducts.size == 1) {
            // Runs after the price-level match, so a lone child wins even when it does not list
            // the chosen level: with one child at levels ["A"] and "B" chosen, the filter gives
            // null and this line restores that child.
            product.selectedChild = product.childProducts.firstOrNull()
        }
    }

    /**
     * Handles the two RelationId subtypes: "TicketProduct" loads the area list and the ticket
     * details, while "Value" loads only the details, because its areas come from the blueprint. It
     * does nothing and returns null when any of the PriceLevel, RelationId or DateTime options is
     * missing or the price level is blank.
     */
    private suspend fun setUpRelationIdProductOption(product: Product, isDirectPurchase: Boolean, efaBackend: EFA): BelteriaError? {
        val priceLevel = product.searchForProductOption("PriceLevel") as PriceLevelProductionOption?
        val relationId = product.searchForProductOption("RelationId")
        val dateTime = product.searchForProductOption("DateTime") as DateTimeProductOption?

        if (priceLevel != null && relationId != null && relationId.optionSubType == "TicketProduct" && dateTime != null) {
            // Casts in place, so relationId is smart-cast to the ticket-product option for the
            // rest of the block.
            relationId as RelationIdTicketProductProductOption
            val pricelevelValue = priceLevel.actualData?.value
            val doDate = dateTime.orderDateTime

            if (!pricelevelValue.isNullOrBlank()) {
                // Searches the children again by price level, independently of
                // product.selectedChild.
                val newSelectedChild = product.childProducts.firstOrNull { child ->
                    child.priceLevels.contains(
                        pricelevelValue
                    )
                }
                // A missing child and a child without an efaId both end in the same
                // NotValidCombination error.
                val efaIdToUse = newSelectedChild?.efaId ?:
                    return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")

                // Ticket list and details are only reloaded when missing or loaded for another child
                if (relationId.availableDataList.isEmpty() || !relationId.selectedEfaId.equals(efaIdToUse, true) ) {
                    // Uses the lower-cased tariff, the order date or the current time when none is
                    // set, and the relation parameters taken from the blueprint.
                    val ticketListResult =
                        DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketProduct(
                            product.tariff?.lowercase() ?: "",
                            doDate ?: DateTime(),
                            efaIdToUse,
                            relationId.parameters ?: emptyMap()
                        )

                    // Returning before the list is stored leaves selectedEfaId unchanged, so the
                    // next call requests the list again.
                    ticketListResult.second?.let {
                        return it
                    }

                    ticketListResult.first?.let {  ticketList ->

                        relationId.availableDataList = ticketList
                        // Recording the child's efaId lets later calls for the same child,
                        // compared ignoring case, skip both requests.
                        relationId.selectedEfaId = efaIdToUse

                        if (isDirectPurchase) {
                            // Preselect area, if there's only one
                            relationId.actualData = if (relationId.availableDataList.size == 1)
                                relationId.availableDataList.firstOrNull() else null
                        }
                    }

                    val ticketDetailResult = DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketDetails(
                        product.tariff ?: "",
                        efaIdToUse,
                        doDate ?: DateTime()
                    )

                    ticketDetailResult.second?.let {
                        return it
                    }

                    val productNumber =
                        product.searchForProductOption("ProductNumber") as ProductNumberProductOption?

                    if (productNumber != null && ticketDetailResult.first != null) {
                        // Takes the "productID" property of the details and falls back to an empty
                        // string when it is absent.
                        productNumber.actualData = ticketDetailResult.first?.properties?.get("productID") ?: ""
                    }
                }

                // Also runs when no reload happened, so a kept area choice still refreshes both
                // origin zone options from its first relation key's first area.
                if (relationId.actualData != null && isDirectPurchase) {
                    val originZoneName = product.searchForProductOption("OriginZoneName") as OriginZoneNameProductOption?
                    val originZoneId = product.searchForProductOption("OriginZoneId") as OriginZoneIdProductOption?
                    originZoneName?.actualData = relationId.actualData?.relationKeys?.firstOrNull()?.areas?.firstOrNull()?.name
                    originZoneId?.actualData = relationId.actualData?.relationKeys?.firstOrNull()?.areas?.firstOrNull()?.id
                }
            }
        } else if (relationId != null && relationId.optionSubType == "Value" && dateTime != null && priceLevel != null) {
            // The area list of this subtype was built from the blueprint's Values, so only the
            // ticket details are requested.
            relationId as RelationIdValueProductionOption

            val pricelevelValue = priceLevel.actualData?.value
            val doDate = dateTime.orderDateTime

            if (!pricelevelValue.isNullOrBlank()) {
                val newSelectedChild = product.childProducts.firstOrNull { child ->
                    child.priceLevels.contains(
                        pricelevelValue
                    )
                }
                val efaIdToUse = newSelectedChild?.efaId ?:
                    return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")

                // No caching here: the details are requested again on every call.
                val ticketDetailResult = DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketDetails(
                    product.tariff ?: "",
                    efaIdToUse,
                    doDate ?: DateTime()
                )

                ticketDetailResult.second?.let {
                    return it
                }

                val productNumber =
                    product.searchForProductOption("ProductNumber") as ProductNumberProductOption?

                if (productNumber != null && ticketDetailResult.first != null) {
                    productNumber.actualData = ticketDetailResult.first?.properties?.get("productID") ?: ""
                }

                if (relationId.actualData != null && isDirectPurchase) {
                    val originZoneName = product.searchForProductOption("OriginZoneName") as OriginZoneNameProductOption?
                    val originZoneId = product.searchForProductOption("OriginZoneId") as OriginZoneIdProductOption?
                    originZoneName?.actualData = relationId.actualData?.name
                    // In this subtype the chosen RelationArea itself holds the zone name and id.
                    originZoneId?.actualData = relationId.actualData?.id
                }
            }
        }

        // Reached on success and also when the options don't fit either subtype.
        return null
    }

    /**
     * Fixes the child that will be bought, prices it from the EFA ticket details and stores it as
     * product.activeChildProduct, then checks credit. A direct purchase without children skips
     * straight to the credit check.
     */
    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters,
        shoppingCart: ShoppingCart
    ): BelteriaError? {

        logger.debug(VRSTariffValidatorSetUpActiveChildProductClosure2)

        if (!isDirectPurchase || product.childProducts.isNotEmpty()) {

            val priceLevel = product.searchForProductOption("PriceLevel") as PriceLevelProductionOption?
            val relationId = product.searchForProductOption("RelationId")
            val dateTime = product.searchForProductOption("DateTime") as DateTimeProductOption?
            val tripDate = dateTime?.orderDateTime

            // Assigned from the filtered list for direct purchases, or from the existing active
            // child otherwise.
            var selectedChildProduct: ChildProduct? = null

            var zoneId: String? = null
            // Collects the candidate children; only its first entry is used.
            val filteredChildProductsByRelationIdTicketProduct = mutableListOf<ChildProduct>()

            if (isDirectPurchase && relationId?.optionSubType == "TicketProduct") {
                relationId as RelationIdTicketProductProductOption

                // Filters the children by relationId Zone selected by user
                filteredChildProductsByRelationIdTicketProduct.addAll(product.childProducts.filter {
                    // The match is a substring test. For example, zone id "12" matches children
                    // whose efaId contains "12", such as "x12" or "120". Without a chosen zone
                    // no child matches.
                    it.efaId?.contains(relationId.actualData?.id ?: return@filter false) == true
                })

                // Exactly one child must match the zone: zone "12" with children "x12" and "120"
                // gives two matches and an error, and a zone with no match gives the same error.
                if (isDirectPurchase && (filteredChildProductsByRelationIdTicketProduct.size > 1 || filteredChildProductsByRelationIdTicketProduct.isEmpty())) {
                    return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")
                }

            } else if (isDirectPurchase && product.selectedChild != null) {
                // Keeps the children that share the selected child's efaId; when neither branch
                // runs, the list stays empty and the check below fails.
                filteredChildProductsByRelationIdTicketProduct.addAll(product.childProducts.filter {
                    it.efaId == product.selectedChild!!.efaId
                })
            }

            // A purchase that is not direct keeps the active child it already has; without a child
            // there is no valid combination.
            selectedChildProduct = (if (isDirectPurchase) filteredChildProductsByRelationIdTicketProduct.firstOrNull() else product.activeChildProduct)
                ?: return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")

            // Takes the zone from the chosen relation for both direct and other purchases; it
            // stays null when no RelationId option exists.
            if (relationId?.optionSubType == "TicketProduct") {
                zoneId = (relationId as RelationIdTicketProductProductOption).actualData?.relationKeys?.firstOrNull()?.areas?.firstOrNull()?.id
            } else if (relationId?.optionSubType == "Value") {
                zoneId = (relationId as RelationIdValueProductionOption).actualData?.id
            }

            // Load detailed ticket information for the selected child
            val ticketDetails = DefaultTicketingEfaNetworkProvider(efaBackend!!)
                .requestTicketDetails(
                    product.tariff ?: "",
                    selectedChildProduct!!.efaId!!,
                    tripDate ?: DateTime(),
                    relationId = zoneId
                )

            // A details error is returned before the product or its options change.
            ticketDetails.second?.let { return it }

            // set productNumber value
            val productNumber =
                product.searchForProductOption("ProductNumber") as ProductNumberProductOption?

            if (productNumber != null && !productNumber.isFixed) {
                // Fixed product numbers, set from the blueprint or a data form, keep their value
                // and are not overwritten.
                productNumber.actualData =
                    ticketDetails.first?.properties?.get("productID") ?: ""
            }
            // A purchase that is not direct keeps the area number its active child already has,
            // while a direct one uses the zone chosen above.
            val areaNumber = if (!isDirectPurchase) selectedChildProduct.areaNumber else zoneId
            // The stored child is a copy, so the entry in product.childProducts keeps its old
            // price and details; missing details give a price of 0.0.
            selectedChildProduct =  selectedChildProduct!!.copy(
                price = Price(ticketDetails.first?.priceBrutto ?: 0.0),
                ticketDetail = ticketDetails.first,
                areaNumber = areaNumber
            )

            // Reattach the selected childProduct
            product.mainTicketDetail = ticketDetails.first
            // Both the product's main ticket detail and its active child now come from the same
            // details response.
            product.activeChildProduct = selectedChildProduct
        }

        // Also runs when the block above was skipped, as long as an active child already exists; a
        // total credit of 1 or less skips the adjustment.
        if (product.activeChildProduct != null) {
            // Adjust availableCredit of product
            if (product.totalCredit > 1) checkAndAdjustAvailableCredit(product, shopBackend, loginParameters, shoppingCart)
        }

        return null
    }

    /**
     * Builds the PriceLevel and Persons options from the blueprint's children, then appends the
     * options that come from blueprint keys alone.
     */
    override fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>>,
        isExternal: Boolean,
        areOptionsEnabled: Boolean
    ): List<ProductOption<*>> {

        val options = mutableListOf<ProductOption<*>>()

        // The PriceLevel option is offered only when at least one child has a non-empty list of
        // price levels.
        var hasPriceLevels = false

        if (blueprintObject.childProducts.isNotEmpty()) {
            blueprintObject.childProducts.forEach {
                if (!it.priceLevels.isNullOrEmpty()) hasPriceLevels = true
            }
        }

        // Generate the Configurable ProductOptions
        if (blueprintListObject.containsKey("PriceLevel") && hasPriceLevels) {
            // Each child gives one pair of its last price level and its translated short
            // description; duplicates and pairs without a level are dropped. Children with levels
            // ["A","B"] and ["B"] and the same description give one entry "B"; with different
            // descriptions they give two "B" entries, since whole pairs are compared.
            options.add(
                PriceLevelProductionOption(
                    blueprintObject.childProducts.map {
                        Pair(
                            it.priceLevels?.lastOrNull(),
                            TicketManager.parseTranslatedText(it.shortDescription)
                        )
                    }.distinct().filter { it.first != null }.map { PriceLevel(value = it.first!!, shortDescription = it.second) }
                )
            )
        }
        // Uses the first person count of each child, without duplicates and sorted ascending:
        // children with [2], [1,3] and [2] offer [1, 2].
        if (blueprintListObject.containsKey("Persons")) {
            options.add(
                PassengerCountProductOption(
                    blueprintObject.childProducts.mapNotNull { it.persons?.firstOrNull() }.distinct().sorted()
                )
            )
        }

        // The custom options are appended after the configurable ones; they hold the authorization
        // option when the blueprint requires one.
        options.addAll(generateCustomProductOptions(blueprintListObject, prefilledProductOptions, isExternal, areOptionsEnabled))

        // The configurable options come first and the custom ones follow in the order
        // generateCustomProductOptions gives them.
        return options
    }

    /**
     * Turns blueprint keys into options in a fixed order: authorization, start stop, date-time,
     * relation id, origin zone id, origin zone name, product number and ticket holder. Each option
     * is added at most once per call.
     */
    override fun generateCustomProductOptions(
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>>,
        isExternal: Boolean,
        areOptionsEnabled: Boolean
    ): List<ProductOption<*>> {

        val options = mutableListOf<ProductOption<*>>()

        // The AuthorizationRequired value must be a JSON boolean; reading another primitive as a
        // boolean throws.
        if (blueprintListObject.containsKey("AuthorizationRequired") && blueprintListObject["AuthorizationRequired"]!!.jsonPrimitive.boolean) {
            options.add(AuthorizationPermissionProductionOption())
        }

        // Generate the start stop option
        if (blueprintListObject.containsKey("OriginStop")) {
            // An explicit JSON null gives a start stop option without a filter.
            if (blueprintListObject["OriginStop"] is JsonNull) {
                val prodOption = StartStopProductOption()
                prodOption.enabled = areOptionsEnabled
                options.add(prodOption)
            } else {
                // Any non-null value other than a JSON object makes this cast throw.
                val stopAssignment = blueprintListObject["OriginStop"] as JsonObject?
                // Added only without an assignment or with an explicit "Hidden" that is not true
                if (stopAssignment == null || (stopAssignment .containsKey("Hidden")) && stopAssignment["Hidden"]?.jsonPrimitive?.boolean == false) {
                    val prodOption = StartStopProductOption()
                    prodOption.enabled = areOptionsEnabled
                    // The Filter value must be a JSON object; it is turned into a string map on
                    // the option.
                    stopAssignment?.get("Filter")?.let { prodOption.filter = (it as JsonObject).toStringMap() }
                    options.add(prodOption)
                }
            }
        }

        // Generate the DateTime Options
        if (blueprintListObject.containsKey("ValidFrom")) {

            // ValidFrom must be a JSON object; any other value makes this cast throw.
            val validFromObj = blueprintListObject["ValidFrom"] as JsonObject
            // A PreSale of "30d" gives 30 after the "d" is removed; a value that still isn't an
            // integer gives null, which leaves the option without a maximum date.
            val validPreSale = if (validFromObj.containsKey("PreSale"))
                validFromObj["PreSale"]!!.jsonPrimitive.content.replace("d", "").toIntOrNull() else null

            val validTypeFromObj =
                if (validFromObj.containsKey("Type")) validFromObj["Type"]!!.jsonPrimitive.content else null

            // Type "date" gives a day option fixed at midnight. External products have no minimum
            // or maximum; other products have now as the minimum and now plus PreSale as the
            // maximum.
            if (validTypeFromObj == "date") {
                options.add(
                    DateTimeProductOption.createFixedTime(
                        fixedTime = DateTime(hour = 0, minute = 0),
                    minDateTime = if (isExternal) null else DateTime(),
                    maxDateTime = if (isExternal || validPreSale == null) null else DateTime().add(
                        validPreSale
                    )
                ).apply {
                    enabled = areOptionsEnabled
                })
            } else if (validTypeFromObj == "month") {
                // Type "month" gives a month-and-year choice with the same limits as the "date"
                // type.
                options.add(DateTimeProductOption.createMonthAndYear(
                    fixedTime = DateTime(hour = 0, minute = 0),
                    minDateTime = if (isExternal) null else DateTime(),
                    maxDateTime = if (isExternal || validPreSale == null) null else DateTime().add(
                        validPreSale
                    )
                ).apply {
                    enabled = areOptionsEnabled
                })
            } else {
                // Any other type gets a date and time option
                options.add(DateTimeProductOption.createDateAndTime(
                minDateTime = if (isExternal) null else DateTime(),
                maxDateTime = if (isExternal || validPreSale == null) null else DateTime().add(validPreSale)
                ).apply { enabled = areOptionsEnabled })
            }
        }

        // Generate RelationId Object
        if (blueprintListObject.containsKey("RelationId")) {
            // Type, Hidden and Values are read under a capitalized key first and a lower-case key
            // second; Parameters is read only in capitalized form.
            val relationId = blueprintListObject["RelationId"] as JsonObject?
            val relationType = (relationId?.get("Type") ?: relationId?.get("type"))?.jsonPrimitive?.content
            val relationIdHidden = (relationId?.get("Hidden") ?: relationId?.get("hidden"))?.jsonPrimitive?.boolean ?: false
            val relationValuesArray = (relationId?.get("Values") ?: relationId?.get("values")) as JsonArray?
            val parameters = relationId?.get("Parameters") as JsonObject?

            if (!relationIdHidden) {
                // Type values must match exactly in lower case, so "TicketProduct" in the
                // blueprint adds no option.
                if (relationType == "ticketproduct") {
                    // Starts disabled and without areas; validateProduct fills its area list from
                    // the ticket product request.
                    options.add(RelationIdTicketProductProductOption().apply {
                        enabled = false
                        if (parameters != null) this.parameters = parameters.toStringMap()
                    })
                } else if (relationType == "value") {
                    // Entries that are not JSON objects are skipped, and a missing Value or Name
                    // leaves that field null.
                    val relationList = mutableListOf<RelationArea>()
                    relationValuesArray?.forEach {
                        if (it is JsonObject) {
                            val value = it["Value"]?.jsonPrimitive?.content
                            val name = it["Name"]?.jsonPrimitive?.content
                            relationList.add(RelationArea(id = value, name = name))
                        }
                    }

                    // A prefilled RelationId option is used as it is, and the list built above is
                    // dropped; otherwise the first area is chosen in advance.
                    val relationIdProductOption = prefilledProductOptions["RelationId"] ?: RelationIdValueProductionOption(isVisible = !relationIdHidden).apply {
                        enabled = true
                        actualData = relationList.firstOrNull()
                        availableDataList = relationList
                    }

                    options.add(relationIdProductOption)
                }
            }
        }

        // Generate OriginZoneId Object
        if (blueprintListObject.containsKey("OriginZoneId")) {
            // The origin zone id option is never visible; validateProduct and
            // setUpActiveChildProduct fill it from the chosen relation.
            if (blueprintListObject["OriginZoneId"] is JsonNull) {
                options.add(
                    OriginZoneIdProductOption(isVisible = false)
                )
            } else {
                val originZoneId = blueprintListObject["OriginZoneId"] as JsonObject?
                val originZoneIdHidden =
                    (originZoneId?.get("Hidden") ?: originZoneId?.get("hidden"))?.jsonPrimitive?.boolean
                        ?: false
                // Unlike OriginStop, an object without a Hidden key still adds the option here;
                // only Hidden set to true leaves it out.
                if (!originZoneIdHidden) {
                    options.add(
                        OriginZoneIdProductOption(isVisible = false)
                    )
                }
            }
        }

        // Generate OriginZoneName Object
        if (blueprintListObject.containsKey("OriginZoneName")) {
            if (blueprintListObject["OriginZoneName"] is JsonNull) {
                options.add(
                    OriginZoneNameProductOption(isVisible = false)
                )
            } else {
                val originZoneName = blueprintListObject["OriginZoneName"] as JsonObject?
                val originZoneNameHidden =
                    (originZoneName?.get("Hidden")
                        ?: originZoneName?.get("hidden"))?.jsonPrimitive?.boolean ?: false
                // Same rule as for OriginZoneId: only an explicit true Hidden leaves the option
                // out.
                if (!originZoneNameHidden) {
                    options.add(OriginZoneNameProductOption(isVisible = false))
                }
            }
        }

        // Generate ProductNumber Object
        if (blueprintListObject.containsKey("ProductNumber")) {
            if (blueprintListObject["ProductNumber"] is JsonNull) {
                // A JSON null leaves the product number unset and not fixed, so it can be filled
                // from the ticket details later.
                options.add(ProductNumberProductOption(isVisible = false))
            } else {
                // A non-null ProductNumber is fixed and used both as the value and as the initial
                // data.
                val productNumber  = blueprintListObject["ProductNumber"]!!.jsonPrimitive.content
                options.add(ProductNumberProductOption(actualData = productNumber, isFixed = true, isVisible = false, initialData = productNumber))
            }
        }
        // Generate TicketHolder Object
        if (blueprintListObject.containsKey("TicketHolder")) {
            // Any value under TicketHolder, even null, adds an enabled passenger info option.
            options.add(PassengerInfoProductOption().apply { enabled = true })
        }

        return options
    }

    /**
     * Matches a product on the part of the form's efaId before the first "-" and on the tariff,
     * ignoring case: "P1-3" finds a VRS product with efaId "P1". An empty efaId gives null, and a
     * null efaId throws.
     */
    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        val efaIds = productDataForm.efaId!!.split("-")
        return if (productDataForm.efaId!!.isNotEmpty()) {
            productList.find { it.efaId == efaIds.first() && it.tariff.equals(tariffKey, true) }
        } else null
    }

    /**
     * Runs the checks in this order: efaId format, area number and quota, matching product, area
     * restriction, then each option's required data. The first failure goes to the listener with a
     * null product and the method returns. On success the listener gets a copy of the matched
     * product with pinned options and a new active child. With a null listener, all results are
     * dropped.
     */
    override suspend fun validateProductDataForm(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        efa: EFA,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ) {
        val efaIds = productDataForm.efaId!!.split("-")

        // The efaId needs at least one "-": "P1" and an empty string both split into a single part
        // and are rejected.
        if (efaIds.size < 2) {
            productFromProductDataFormListener?.invoke(
                null,
                ProductDataFormError(
                    ProductDataFormErrorCodes.NotValidEfaId.code,
                    "Efa id is not valid"
                )
            )
            return
        }

        if (!hasRequiredChildProductData(productDataForm, productFromProductDataFormListener)) return

        val originalProduct = originalTripResultsProductList.find {
            it.efaId == efaIds.first() && it.tariff.equals(tariffKey, true)
        }

        if (originalProduct == null) {
            productFromProductDataFormListener?.invoke(
                null,
                ProductDataFormError(
                    ProductDataFormErrorCodes.NoMatchingProduct.code,
                    "There isn't a matching product"
                )
            )
            return
        }

        // Compared ignoring case; a product without an area restriction accepts any form.
        if (originalProduct.areaRestriction != null && !originalProduct.areaRestriction.equals(
                productDataForm.areaRestriction,
                true
            )
        ) {
            productFromProductDataFormListener?.invoke(
                null,
                ProductDataFormError(
                    ProductDataFormErrorCodes.AreaRestrictionNotMet.code,
                    "The area restriction of the data form does not match the product's restriction"
                )
            )
            return
        }

        val productOptions = mutableListOf<ProductOption<*>>()
        // set the productOptions for the parentProduct
        originalProduct.allProductOptions().forEach { prOption ->

            if (!hasRequiredProductOptionData(
                    prOption,
                    productDataForm,
                    productFromProductDataFormListener
                )
            ) return

            // Option types without a branch here, such as passenger count or authorization, are
            // left out of the new product.
            when (prOption) {
                is DateTimeProductOption -> {
                    // The date-time option is pinned to validFrom: the fixed time, the minimum,
                    // the maximum, the actual value and the order time are all that same instant.
                    val validFrom = ISO8601Formatter.parse(productDataForm.validFrom)
                    productOptions.add(prOption.copy(
                        type = prOption.type,
                        fixedTime = validFrom,
                        useFixedTime = true,
                        minDateTime = validFrom,
                        maxDateTime = validFrom,
                        actualData = validFrom,
                        orderDateTime = validFrom
                    )
                    )
                }

                is PriceLevelProductionOption -> {
                    // The form's price level becomes the only available level and is fixed.
                    val preSelectedPriceLevel = PriceLevel(value = productDataForm.priceLevel)
                    prOption.copy(
                        availablePriceLevels = listOf(PriceLevel(value = productDataForm.priceLevel)),
                        actualData = preSelectedPriceLevel,
                        isFixed = true,
                    ).also { option ->
                        option.actualData = preSelectedPriceLevel
                        productOptions.add(option)
                    }
                }

                is RelationIdValueProductionOption -> {
                    // Built from the form's first relation key; without keys, both fields are
                    // empty strings.
                    val relationArea = RelationArea(
                        id = productDataForm.relationKeys.firstOrNull()?.id ?: "",
                        name = productDataForm.relationKeys.firstOrNull()?.name ?: ""
                    )

                    prOption.copy(
                        actualData = relationArea,
                        isFixed = true,
                        initialData = relationArea,
                    ).also { option ->
                        option.availableDataList = listOf(relationArea)
                        productOptions.add(option)
                    }
                }

                is StartStopProductOption -> {
                    // The origin stop is set on the copy after copying, and the option is fixed.
                    prOption.copy(
                        isFixed = true,
                    ).also { option ->
                        option.actualData = productDataForm.originStop
                        productOptions.add(option)
                    }
                }

                is EndStopProductOption -> {
                    prOption.copy(
                        actualData = productDataForm.destinationStop,
                        isFixed = true,
                    ).also { option ->
                        option.actualData = productDataForm.destinationStop
                        productOptions.add(option)
                    }
                }

                is OriginZoneNameProductOption -> {
                    // The zone name and zone id options both receive the same first entry of the
                    // form's zones, or null when there are none.
                    prOption.copy(
                        actualData = productDataForm.zones?.firstOrNull(),
                        isFixed = true,
                    ).also { option ->
                        option.actualData = productDataForm.zones?.firstOrNull()
                        productOptions.add(option)
                    }
                }

                is OriginZoneIdProductOption -> {
                    prOption.copy(
                        actualData = productDataForm.zones?.firstOrNull(),
                        isFixed = true,
                    ).also { option ->
                        option.actualData = productDataForm.zones?.firstOrNull()
                        productOptions.add(option)
                    }
                }

                is ProductNumberProductOption -> {
                    // With an empty product number in the form, the original option is kept as it
                    // is, not copied or fixed.
                    if (productDataForm.productNumber.isNotEmpty()) {
                        prOption.copy(
                            actualData = productDataForm.productNumber,
                            isFixed = true,
                        ).also { option ->
                            option.actualData = productDataForm.productNumber
                            productOptions.add(option)
                        }
                    } else productOptions.add(prOption)
                }

                is PassengerInfoProductOption -> productOptions.add(
                    prOption.copy()
                )

                else -> {}
            }
        }

        // The child keeps the full efaId of the form, such as "P1-3", while the parent was matched
        // on "P1" only.
        val childProductEfaId = productDataForm.efaId
        val childProductAreaNumber = productDataForm.areaNumber
        // A null or empty ticket name falls back to the name of the matched product.
        val childProductName = if (productDataForm.ticketName.isNullOrEmpty()
        ) originalProduct.name else productDataForm.ticketName!!
        val childProductDescription = originalProduct.description
        val childProductShortDescription = originalProduct.shortDescription
        val childProductUseQuota = productDataForm.useQuota
        val childProductPersons = productDataForm.passengerCount
        // The child lists only the form's price level, so it matches the fixed PriceLevel option
        // built above.
        val childProductPriceLevels = listOf(productDataForm.priceLevel)
        val childProductPrice = productDataForm.price
        val customChildProduct = ChildProduct(
            efaId = childProductEfaId,
            areaNumber = childProductAreaNumber,
            name = childProductName,
            description = childProductDescription,
            shortDescription = childProductShortDescription,
            priceLevels = childProductPriceLevels,
            price = Price(childProductPrice),
            useQuota = childProductUseQuota,
            numberOfPassenger = childProductPersons,
        )

        // Custom options are emptied, so the returned product carries only the pinned options from
        // the loop.
        productFromProductDataFormListener?.invoke(
            originalProduct.copy(
                activeChildProduct = customChildProduct,
                configurableOptions = productOptions,
                customRequiredOptions = emptyList(),
                customOptionalOptions = emptyList()
            ),
            null
        )
    }

    /**
     * Only date-time and price level options need form data: an empty validFrom or price level is
     * reported to the listener and gives false; every other option passes.
     */
    private fun hasRequiredProductOptionData(
        prOption: ProductOption<*>,
        productDataForm: ProductDataForm,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?,
    ): Boolean {
        if (prOption is DateTimeProductOption)
            return if (productDataForm.validFrom.isNotEmpty()) {
                true
            } else {
                productFromProductDataFormListener?.invoke(
                    null,
                    ProductDataFormError(
                        ProductDataFormErrorCodes.EmptyValidFromDate.code,
                        "ValidFrom date is empty"
                    )
                )
                false
            }

        else if (prOption is PriceLevelProductionOption) {
            return if (productDataForm.priceLevel.isNotEmpty()) {
                true
            } else {
                productFromProductDataFormListener?.invoke(
                    null,
                    ProductDataFormError(
                        ProductDataFormErrorCodes.EmptyPriceLevel.code,
                        "PriceLevel is empty"
                    )
                )
                false
            }

        } else return true
    }

    /**
     * Needs a non-empty area number and a use quota of at least 1: a quota of 0 is reported as
     * UseQuotaIsLessThanOne. The first failing check is the only one reported.
     */
    private fun hasRequiredChildProductData(
        productDataForm: ProductDataForm,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ): Boolean {

        if (productDataForm.areaNumber.isEmpty()) {
            productFromProductDataFormListener?.invoke(
                null,
                ProductDataFormError(
                    ProductDataFormErrorCodes.EmptyAreaNumber.code,
                    "AreaNumber is empty"
                )
            )
            return false
        }

        if (productDataForm.useQuota < 1) {
            productFromProductDataFormListener?.invoke(
                null,
                ProductDataFormError(
                    ProductDataFormErrorCodes.UseQuotaIsLessThanOne.code,
                    "Use quota cannot be less than 1"
                )
            )
            return false
        }

        return true
    }

    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, BelteriaError?> {
        TODO("Not yet implemented")
    }

    override fun validateCreditMyTicketForProduct(
        creditTicket: CreditMyTicket,
        originalProductList: List<Product>,
        productFromCreditMyTicket: ((Product?, BelteriaError?) -> Unit)?
    ) {
        super.validateCreditMyTicketForProduct(creditTicket, originalProductList, productFromCreditMyTicket)
    }

    /**
     * The initializer runs during construction, so the logger is ready before any method above is
     * called.
     */
    private val logger: Logger = Logging.logger("VRSTariffValidator")
}
