package net.belteria.ticketing.validator

import net.belteria.common.error.BelteriaError
import net.belteria.efa.model.EFA
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.AreaChoiceProductOption
import net.belteria.ticketing.AuthorizationPermissionProductionOption
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.EavCodeProductOption
import net.belteria.ticketing.EndStopProductOption
import net.belteria.ticketing.LicensePlateProductOption
import net.belteria.ticketing.OriginStopTariffAuthorityAssignedIdProductOption
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.OriginZoneNameProductOption
import net.belteria.ticketing.ParkingPlaceProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelCodeProductOption
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdProductInstanceProductionOption
import net.belteria.ticketing.RelationIdStopZoneProductionOption
import net.belteria.ticketing.RelationIdTariffAreaProductOption
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.TargetZoneNameProductOption
import net.belteria.ticketing.TicketManager
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResultTicket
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
import net.belteria.ticketing.http.shop.TicketFilter
import net.belteria.ticketing.http.shop.TimeFilter
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider
import net.belteria.ticketing.provider.network.TicketingEfaNetworkProvider
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Base for a tariff's product rules; checkAndAdjustAvailableCredit is shared. The other members
 * hold the rules a tariff without its own takes (RVV, VRN); VRS and WTB override them. The options
 * come from the blueprint's keys, and the EFA lookup a product needs follows from its options: the
 * tariff authority's id of the start stop (stop tariff), the zones of the start stop at the price
 * level (stop zone, also giving the tariff authority of a product instance), or the areas reached
 * from a start area at the price level (tariff area).
 */
abstract class TariffValidator {

    abstract val tariffKey: String

    /**
     * Direct purchases only: selects the child of the chosen price level and loads the choices of
     * the EFA-backed options whose inputs are chosen. Errors: BackendNotConfigured without an EFA,
     * NotValidStop (no start stop, or none the tariff knows), StopIsNotMatchingThePriceLevel (no
     * zone), NoTicketAvailableWithTheID (no product instance), AreaIsNotMatchingThePriceLevel (no
     * ticket from the start area), or the lookup's own error.
     */
    open suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend? = null,
        efaBackend: EFA? = null,
        loginParameters: LoginParameters
    ): BelteriaError? {
        if (!isDirectPurchase) return null
        selectChildOfPriceLevel(product)
        val provider = DefaultTicketingEfaNetworkProvider(efaBackend ?: return TicketingError(TicketingErrorCodes.BackendNotConfigured.code, ""))
        return setUpStopTariff(product, provider) ?: setUpStopZone(product, provider) ?: setUpTariffArea(product, provider)
    }


    /*
    Match available incoming product in your existing TripResults/ProductList to an incoming ProductDataForm object.
    Return your matching product to the developer or null
     */
    open fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? = productDataForm.efaId.takeIf { it.isNotEmpty() }?.let { productOf(it, productList) }

    /*
    Here you have to set up your active Childproduct
     */
    /**
     * The active child is the selected one (direct purchase) or the one set before; its price and
     * ticket detail come from the EFA's ticket details for the chosen relation's area, and credit
     * products are checked against the shop. NotValidCombination without a child.
     */
    open suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA? = null,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters,
        shoppingCart: ShoppingCart
    ): BelteriaError? {
        val efa = efaBackend ?: return TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "")
        val child = (if (isDirectPurchase) product.selectedChild else product.activeChildProduct)
            ?: return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")
        val areaNumber = if (isDirectPurchase) relationAreaNumber(product) else child.areaNumber
        val (detail, error) = DefaultTicketingEfaNetworkProvider(efa)
            .requestTicketDetails(product.tariff ?: "", child.efaId, orderDateTime(product), areaNumber)
        if (error != null) return error
        (product.searchForProductOption(ProductNumberProductOption.key) as ProductNumberProductOption?)
            ?.takeUnless { it.isFixed }?.actualData = detail?.properties?.get("productID") ?: ""
        product.mainTicketDetail = detail
        product.activeChildProduct = child.copy(price = Price(detail?.priceBrutto ?: 0.0), ticketDetail = detail, areaNumber = areaNumber)
        if (product.totalCredit > 1) checkAndAdjustAvailableCredit(product, shopBackend, loginParameters, shoppingCart)
        return null
    }

    /*
    implement your custom directPurchaseListener here to return a product and its corresponding customProductOptions
     */
    /**
     * Calls the listener once: with the matched product, its options pinned to the form and a
     * child made from it, or with a [ProductDataForm] error (NotValidEfaId, NotValidTariff,
     * EmptyAreaNumber, UseQuotaIsLessThanOne, NoMatchingProduct, AreaRestrictionNotMet,
     * EmptyValidFromDate, EmptyPriceLevel).
     */
    open suspend fun validateProductDataForm(
        productDataForm: ProductDataForm, originalTripResultsProductList: List<Product>, efa: EFA,
        productFromProductDataFormListener: ((product: Product?, belteriaError: BelteriaError?) -> Unit)?
    ) {
        val form = productDataForm
        val product = productOf(form.efaId, originalTripResultsProductList)
        val options = product?.allProductOptions() ?: emptyList()
        fun fail(code: ProductDataFormErrorCodes, message: String) {
            productFromProductDataFormListener?.invoke(null, ProductDataFormError(code.code, message))
        }
        when {
            form.efaId.split("-").size < 2 -> return fail(ProductDataFormErrorCodes.NotValidEfaId, "Efa id is not valid")
            form.tariff.isNotEmpty() && !form.tariff.equals(tariffKey, true) -> return fail(ProductDataFormErrorCodes.NotValidTariff, "Tariff is not valid")
            form.areaNumber.isEmpty() -> return fail(ProductDataFormErrorCodes.EmptyAreaNumber, "AreaNumber is empty")
            form.useQuota < 1 -> return fail(ProductDataFormErrorCodes.UseQuotaIsLessThanOne, "Use quota cannot be less than 1")
            product == null -> return fail(ProductDataFormErrorCodes.NoMatchingProduct, "There isn't a matching product")
            product.areaRestriction != null && !product.areaRestriction.equals(form.areaRestriction, true) ->
                return fail(ProductDataFormErrorCodes.AreaRestrictionNotMet, "The area restriction of the data form does not match the product's restriction")
            form.validFrom.isEmpty() && options.any { it is DateTimeProductOption } ->
                return fail(ProductDataFormErrorCodes.EmptyValidFromDate, "ValidFrom date is empty")
            form.priceLevel.isEmpty() && options.any { it is PriceLevelProductionOption } ->
                return fail(ProductDataFormErrorCodes.EmptyPriceLevel, "PriceLevel is empty")
        }
        val child = ChildProduct(
            efaId = form.efaId,
            name = form.ticketName?.takeIf { it.isNotEmpty() } ?: product.name,
            description = product.description,
            shortDescription = product.shortDescription,
            priceLevels = listOf(form.priceLevel),
            price = Price(form.price),
            areaNumber = form.areaNumber,
            numberOfPassenger = form.passengerCount,
            useQuota = form.useQuota
        )
        // Only the options pinned to the form remain, all of them fixed.
        productFromProductDataFormListener?.invoke(
            product.copy(
                configurableOptions = options.mapNotNull { pinnedToDataForm(it, form) },
                customRequiredOptions = emptyList(),
                customOptionalOptions = emptyList(),
                mainTicketDetail = null,
                activeChildProduct = child
            ), null
        )
    }

    /*
    Customize the configurableProductOptions distributed via PersonalizationBackend
    */
    /**
     * The price level (one per child's last level, described by its short description), the
     * passenger count ("Persons"), the parking places of the children, then the custom options.
     */
    open fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject, prefilledProductOptions: Map<String, ProductOption<Any>> = emptyMap(),
        isExternal: Boolean = false,
        areOptionsEnabled: Boolean = true
    ): List<ProductOption<*>> {
        val children = blueprintObject.childProducts
        val options = mutableListOf<ProductOption<*>>()
        if (blueprintListObject.containsKey(PriceLevelProductionOption.key) && children.any { !it.priceLevels.isNullOrEmpty() }) {
            options.add(PriceLevelProductionOption(children.mapNotNull { child ->
                child.priceLevels?.lastOrNull()?.let { PriceLevel(it, TicketManager.parseTranslatedText(child.shortDescription)) }
            }.distinct()))
        }
        if (blueprintListObject.containsKey("Persons")) {
            options.add(PassengerCountProductOption(children.mapNotNull { it.persons?.firstOrNull() }.distinct().sorted()))
        }
        children.flatMap { it.parkingPlace.orEmpty() }.distinct().takeIf { it.isNotEmpty() }?.let {
            options.add(ParkingPlaceProductOption(it))
        }
        return options + generateCustomProductOptions(blueprintListObject, prefilledProductOptions, isExternal, areOptionsEnabled)
    }

    /*
    Some products do not require receiving OperatorConfigurableProductOptions from PersonalizationBackend or custom CustomOptions
    has to be used, thus customProductOptions are generated
    */
    /**
     * One option per blueprint key, in this order: AuthorizationRequired (when true), OriginStop and
     * DestinationStop (JSON null, or an object with "Hidden": false), ValidFrom, RelationId
     * (by "Type": "value", "stopzone", "productinstance", "tariffarea"; an option prefilled under
     * "RelationId" wins), OriginZoneId/Name (invisible), TargetZoneId/Name,
     * OriginStopTariffAuthorityAssignedId (these five unless "Hidden"), ProductNumber, EavCode and
     * PriceLevelCode (a value fixes them), AreaChoice (its value), LicensePlate, TicketHolder.
     * All but the ticket holder are enabled as [areOptionsEnabled] says.
     */
    open fun generateCustomProductOptions(
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>> = emptyMap(),
        isExternal: Boolean,
        areOptionsEnabled: Boolean
    ): List<ProductOption<*>> {
        val blueprint = blueprintListObject
        val options = mutableListOf<ProductOption<*>>()
        if (blueprint["AuthorizationRequired"]?.jsonPrimitive?.booleanOrNull == true) options.add(AuthorizationPermissionProductionOption())
        if (blueprint.offersStop("OriginStop")) options.add(StartStopProductOption().apply {
            ((blueprint["OriginStop"] as? JsonObject)?.get("Filter") as? JsonObject)?.let { filter = it.toStringMap() }
        })
        if (blueprint.offersStop("DestinationStop")) options.add(EndStopProductOption())
        (blueprint["ValidFrom"] as? JsonObject)?.let { options.add(dateTimeOption(it, isExternal)) }
        (blueprint["RelationId"] as? JsonObject)?.takeUnless { it.isHidden() }?.let { relationId ->
            (prefilledProductOptions["RelationId"] ?: relationIdOption(relationId))?.let { options.add(it) }
        }
        if (blueprint.offers(OriginZoneIdProductOption.key)) options.add(OriginZoneIdProductOption(isVisible = false))
        if (blueprint.offers(OriginZoneNameProductOption.key)) options.add(OriginZoneNameProductOption(isVisible = false))
        if (blueprint.offers(TargetZoneIdProductOption.key)) options.add(TargetZoneIdProductOption())
        if (blueprint.offers(TargetZoneNameProductOption.key)) options.add(TargetZoneNameProductOption())
        if (blueprint.offers(OriginStopTariffAuthorityAssignedIdProductOption.key)) {
            options.add(OriginStopTariffAuthorityAssignedIdProductOption(isVisible = false))
        }
        blueprint.fixedValue(ProductNumberProductOption.key) {
            ProductNumberProductOption(initialData = it, actualData = it, isFixed = it != null, isVisible = false)
        }?.let { options.add(it) }
        blueprint.fixedValue(EavCodeProductOption.key) {
            EavCodeProductOption(initialData = it, actualData = it, isFixed = it != null, isVisible = false)
        }?.let { options.add(it) }
        blueprint.fixedValue(PriceLevelCodeProductOption.key) {
            PriceLevelCodeProductOption(initialData = it, actualData = it, isFixed = it != null, isVisible = false)
        }?.let { options.add(it) }
        blueprint[AreaChoiceProductOption.key]?.jsonPrimitive?.contentOrNull?.let { options.add(AreaChoiceProductOption(initialData = it, actualData = it)) }
        if (blueprint.containsKey(LicensePlateProductOption.key)) options.add(LicensePlateProductOption())
        options.forEach { it.enabled = areOptionsEnabled }
        if (blueprint.containsKey("TicketHolder")) options.add(PassengerInfoProductOption())
        return options
    }

    /**
     * WTB's rule: the product whose efaId is the credit's ticket class, its price level fixed to
     * the credit's. NotValidEfaId without a ticket id, NoMatchingProduct without a product.
     */
    open fun validateCreditMyTicketForProduct(
        creditTicket: CreditMyTicket,
        originalProductList: List<Product>,
        productFromCreditMyTicket: ((product: Product?, belteriaError: BelteriaError?) -> Unit)?
    ) {
        val (product, error) = if (creditTicket.ticketId.isEmpty()) {
            null to ProductDataFormError(ProductDataFormErrorCodes.NotValidEfaId.code, "Efa id is not valid")
        } else productOfTicket(creditTicket, originalProductList, isFixed = true)
        productFromCreditMyTicket?.invoke(product, error)
    }

    /**
     * The product whose efaId is the ticket's class, offered at the ticket's price level;
     * NoMatchingProduct without one.
     */
    open suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, BelteriaError?> = productOfTicket(myTicket, originalProductList, isFixed = false)

    private fun productOf(efaId: String, products: List<Product>): Product? =
        products.find { it.efaId == efaId.split("-").first() && it.tariff.equals(tariffKey, true) }

    private fun productOfTicket(ticket: MyTicket, products: List<Product>, isFixed: Boolean): Pair<Product?, BelteriaError?> {
        val product = products.firstOrNull { it.efaId == ticket.ticketClass && it.tariff.equals(tariffKey, true) }
            ?: return null to ProductDataFormError(ProductDataFormErrorCodes.NoMatchingProduct.code, "There isn't a matching product")
        val level = PriceLevel(ticket.priceLevel)
        val pinned = { options: List<ProductOption<*>> ->
            options.map { if (it is PriceLevelProductionOption) it.copy(availablePriceLevels = listOf(level), actualData = level, isFixed = isFixed) else it }
        }
        return product.copy(
            configurableOptions = pinned(product.configurableOptions),
            customRequiredOptions = pinned(product.customRequiredOptions),
            customOptionalOptions = pinned(product.customOptionalOptions)
        ) to null
    }

    /** The option fixed to what the form holds; null for options a form product leaves out. */
    private fun pinnedToDataForm(option: ProductOption<*>, form: ProductDataForm): ProductOption<*>? {
        val validFrom = ISO8601Formatter.parse(form.validFrom)
        val originZone = form.originZone?.takeIf { it.isNotEmpty() } ?: form.zones.firstOrNull()
        val area = form.relationKeys.firstOrNull().let { RelationArea(id = it?.id ?: "", name = it?.name ?: "") }
        return when (option) {
            is DateTimeProductOption -> option.copy(isFixed = true, fixedTime = validFrom, useFixedTime = true,
                minDateTime = validFrom, maxDateTime = validFrom, actualData = validFrom, orderDateTime = validFrom)
            is PriceLevelProductionOption -> PriceLevel(form.priceLevel).let { option.copy(availablePriceLevels = listOf(it), actualData = it, isFixed = true) }
            is RelationIdValueProductionOption -> option.copy(actualData = area, isFixed = true).apply { availableDataList = listOf(area) }
            is StartStopProductOption -> option.copy(isFixed = true).apply { actualData = form.originStop }
            is EndStopProductOption -> option.copy(actualData = form.destinationStop, isFixed = true)
            is OriginZoneIdProductOption -> option.copy(actualData = originZone, isFixed = true)
            is OriginZoneNameProductOption -> option.copy(actualData = originZone, isFixed = true)
            is TargetZoneIdProductOption -> option.copy(actualData = form.targetZone, isFixed = true)
            is TargetZoneNameProductOption -> option.copy(actualData = form.targetZone, isFixed = true)
            is ProductNumberProductOption -> if (form.productNumber.isEmpty()) option else option.copy(actualData = form.productNumber, isFixed = true)
            is EavCodeProductOption -> option.copy(actualData = form.eavCode, isFixed = true)
            is PassengerInfoProductOption -> option.copy()
            else -> null
        }
    }

    /** The option of the blueprint's "RelationId" object for its "Type"; null for a type not known here. */
    private fun relationIdOption(relationId: JsonObject): ProductOption<*>? {
        val areas = ((relationId["Values"] ?: relationId["values"]) as? JsonArray)?.filterIsInstance<JsonObject>()
            ?.map { RelationArea(id = it["Value"]?.jsonPrimitive?.content, name = it["Name"]?.jsonPrimitive?.content) } ?: emptyList()
        return when ((relationId["Type"] ?: relationId["type"])?.jsonPrimitive?.content) {
            "value" -> RelationIdValueProductionOption().apply { availableDataList = areas; actualData = areas.firstOrNull() }
            "stopzone" -> RelationIdStopZoneProductionOption()
            "productinstance" -> RelationIdProductInstanceProductionOption()
            "tariffarea" -> RelationIdTariffAreaProductOption().apply { availableOriginDataList = areas; actualData = areas.take(1).ifEmpty { null } }
            else -> null
        }
    }

    /** VRS's and WTB's rule: "date" a day, "month" a month, else day and time; within "PreSale" days from now unless external. */
    private fun dateTimeOption(validFrom: JsonObject, isExternal: Boolean): DateTimeProductOption {
        val preSale = validFrom["PreSale"]?.jsonPrimitive?.content?.replace("d", "")?.toIntOrNull()
        val min = if (isExternal) null else DateTime()
        val max = if (isExternal || preSale == null) null else DateTime().add(preSale)
        return when (validFrom["Type"]?.jsonPrimitive?.content) {
            "date" -> DateTimeProductOption.createFixedTime(DateTime(hour = 0, minute = 0), min, max)
            "month" -> DateTimeProductOption.createMonthAndYear(DateTime(hour = 0, minute = 0), min, max)
            else -> DateTimeProductOption.createDateAndTime(min, max)
        }
    }

    /** VRS's rule: keeps a selected child of the chosen price level, else takes the first of it; an only child is always taken. */
    private fun selectChildOfPriceLevel(product: Product) {
        (product.searchForProductOption(PriceLevelProductionOption.key) as PriceLevelProductionOption?)?.let { option ->
            val level = option.actualData?.value
            if (product.selectedChild?.priceLevels?.contains(level) != true) {
                product.selectedChild = product.childProducts.firstOrNull { it.priceLevels.contains(level) }
            }
        }
        if (product.childProducts.size == 1) product.selectedChild = product.childProducts.first()
    }

    /** The authority's id of the start stop, for a product with that option. */
    private suspend fun setUpStopTariff(product: Product, provider: TicketingEfaNetworkProvider): BelteriaError? {
        val option = product.searchForProductOption(OriginStopTariffAuthorityAssignedIdProductOption.key)
            as OriginStopTariffAuthorityAssignedIdProductOption? ?: return null
        val stopId = startStopId(product) ?: return TicketingError(TicketingErrorCodes.NotValidStop.code, "")
        val (tariffs, error) = provider.requestStopTariff(product.tariff ?: "", ticketEfaId(product), stopId, orderDateTime(product))
        if (error != null) return error
        option.actualData = tariffs?.firstOrNull()?.stopId ?: return TicketingError(TicketingErrorCodes.NotValidStop.code, "")
        return null
    }

    /**
     * For a stop zone or product instance relation, once a price level is chosen: the zones of the
     * start stop (loaded again only for another stop or level), a single one preselected; the
     * chosen zone gives the origin zone, the target zones and the tariff authority whose product
     * instances are then loaded.
     */
    private suspend fun setUpStopZone(product: Product, provider: TicketingEfaNetworkProvider): BelteriaError? {
        val relation = product.searchForProductOption(RelationIdStopZoneProductionOption.key)
        if (relation !is RelationIdStopZoneProductionOption && relation !is RelationIdProductInstanceProductionOption) return null
        val priceLevel = priceLevelOf(product) ?: return null
        val stopId = startStopId(product) ?: return TicketingError(TicketingErrorCodes.NotValidStop.code, "")
        val zoneOption = relation as? RelationIdStopZoneProductionOption
        val zones = if (zoneOption != null && zoneOption.stopId == stopId && zoneOption.priceLevel == priceLevel
            && zoneOption.availableDataList.isNotEmpty()) zoneOption.availableDataList else {
            val (loaded, error) = provider.requestStopZone(priceLevel, stopId, orderDateTime(product))
            if (error != null) return error
            if (loaded.isNullOrEmpty()) return TicketingError(TicketingErrorCodes.StopIsNotMatchingThePriceLevel.code, "")
            loaded
        }
        zoneOption?.apply {
            availableDataList = zones
            this.stopId = stopId
            this.priceLevel = priceLevel
            requestedTime = orderDateTime(product)
            actualData = zones.firstOrNull { it.areaNumber == actualData?.areaNumber } ?: zones.singleOrNull()
        }
        val zone = zoneOption?.actualData ?: zones.singleOrNull() ?: return null
        (product.searchForProductOption(OriginZoneIdProductOption.key) as OriginZoneIdProductOption?)?.actualData = zone.tariffArea
        (product.searchForProductOption(OriginZoneNameProductOption.key) as OriginZoneNameProductOption?)?.actualData = zone.tariffArea
        (product.searchForProductOption(TargetZoneIdProductOption.key) as TargetZoneIdProductOption?)?.availableZones = zone.zones
        if (relation is RelationIdProductInstanceProductionOption) {
            val instances = provider.requestProductInstance(priceLevel, ticketEfaId(product), zone.tariffAuthority ?: "")
            if (instances.isNullOrEmpty()) return TicketingError(TicketingErrorCodes.NoTicketAvailableWithTheID.code, "")
            relation.availableDataList = instances
            relation.priceLevel = priceLevel
            relation.actualData = instances.firstOrNull { it.id == relation.actualData?.id } ?: instances.singleOrNull()
        }
        return null
    }

    /**
     * For a tariff area relation with a start area and a price level: the areas the tickets from
     * the start area reach; when there are any, a destination among them is needed.
     */
    private suspend fun setUpTariffArea(product: Product, provider: TicketingEfaNetworkProvider): BelteriaError? {
        val option = product.searchForProductOption(RelationIdTariffAreaProductOption.key, RelationIdTariffAreaProductOption.subType)
            as RelationIdTariffAreaProductOption? ?: return null
        val priceLevel = priceLevelOf(product) ?: return null
        val start = option.actualData?.firstOrNull()?.id?.takeIf { it.isNotEmpty() } ?: return null
        val (tickets, error) = provider.requestTariffArea(product.tariff ?: "", orderDateTime(product), ticketEfaId(product), priceLevel, start)
        if (error?.code == TicketingErrorCodes.TicketDetailsNotAvailable.code) {
            return TicketingError(TicketingErrorCodes.AreaIsNotMatchingThePriceLevel.code, "")
        }
        if (error != null) return error
        option.availableDestinationDataList = tickets.orEmpty().flatMap { it.relationKeys.orEmpty() }
            .flatMap { it.areas.orEmpty() }.distinct()
        option.isDestinationEnabled = option.availableDestinationDataList.isNotEmpty()
        return null
    }

    /** The area the ticket details are asked for: the chosen zone, product instance, start area or value. */
    private fun relationAreaNumber(product: Product): String? = when (val relation = product.searchForProductOption(RelationIdValueProductionOption.key)) {
        is RelationIdStopZoneProductionOption -> relation.actualData?.areaNumber
        is RelationIdProductInstanceProductionOption -> relation.actualData?.id
        is RelationIdTariffAreaProductOption -> relation.actualData?.firstOrNull()?.id
        is RelationIdValueProductionOption -> relation.actualData?.id
        else -> null
    }

    private fun priceLevelOf(product: Product): String? =
        (product.searchForProductOption(PriceLevelProductionOption.key) as PriceLevelProductionOption?)?.actualData?.value?.takeIf { it.isNotBlank() }

    private fun startStopId(product: Product): String? =
        (product.searchForProductOption(StartStopProductOption.key) as StartStopProductOption?)?.actualData?.id?.takeIf { it.isNotEmpty() }

    private fun ticketEfaId(product: Product): String = product.selectedChild?.efaId ?: product.efaId

    private fun orderDateTime(product: Product): DateTime =
        (product.searchForProductOption(DateTimeProductOption.key) as DateTimeProductOption?)?.orderDateTime ?: DateTime()

    /** Present, and JSON null or an object with "Hidden": false (VRS's and WTB's stop rule). */
    private fun JsonObject.offersStop(key: String): Boolean =
        containsKey(key) && (this[key] is JsonNull || (this[key] as? JsonObject)?.get("Hidden")?.jsonPrimitive?.booleanOrNull == false)

    /** Present and not an object with "Hidden": true. */
    private fun JsonObject.offers(key: String): Boolean = containsKey(key) && (this[key] as? JsonObject)?.isHidden() != true

    private fun JsonObject.isHidden(): Boolean = (this["Hidden"] ?: this["hidden"])?.jsonPrimitive?.booleanOrNull == true

    /** The option of a key whose value, when one is given, is fixed; null without the key. */
    private fun <T : ProductOption<String>> JsonObject.fixedValue(key: String, option: (String?) -> T): T? =
        if (containsKey(key)) option((this[key] as? JsonPrimitive)?.contentOrNull) else null

    /*  revalidates credit tickets:
  if quota has changed in the mean time, available quota has to be adjusted
  */
    protected open suspend fun checkAndAdjustAvailableCredit(
        product: Product,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart
    ) {
        // Without login parameters no purchased tickets can be fetched, so the product is left
        // unchanged.
        if (loginParameters == null) return
        //get old credit tickets from shop endpoint
        val shopNetworkProvider = DefaultShopNetworkProvider(shopBackend)
        // Only the first element of the returned pair is used; a null result means there are no
        // credit tickets to count.
        val myTickets = shopNetworkProvider.requestPurchasedTicketsV2(
            null, null, null, null, TimeFilter.Active.value, TicketFilter.Quota.value, loginParameters.accessToken, true
        ).let {
            it?.first
        }

        val offlineQuotaRemaining = mutableMapOf<String, Int>()
        // Empty when neither the product nor its active child has credit restrictions; then every
        // key falls back to the ticket id or efa id.
        var additionalDetailsType = listOf<String>()
        //get restrictions
        //check the fields from the original product
        if (product.creditRestrictions != null) additionalDetailsType =
            product.creditRestrictions!!.fields
        //the restrictions of the active child product take precedence
        product.activeChildProduct!!.let {
            if (it.creditRestrictions != null) {
                additionalDetailsType = it.creditRestrictions!!.fields
            }
        }

        //if no credit tickets are available the list is null
        if (myTickets != null) {
            //take those details/restrictions and fill the offline hashMap with the PurchasedTickets from the shop backend
            val allMyTickets = mutableListOf<OrderResultTicket>()
            myTickets.forEach {
                // ticketDetails + quota
                allMyTickets.addAll(it.tickets)
            }

            for (myTicket in allMyTickets) {
                //exclude storno
                if (myTicket.ticketId == "storno") continue
                // The key starts as the ticket id and is replaced according to the restriction
                // fields, so shop tickets and cart items must be keyed the same way for their
                // quotas to meet.
                var key = myTicket.ticketId!!
                if (additionalDetailsType.contains("Ticket/TicketClass") || additionalDetailsType.contains(
                        "TicketDetail/ProductId"
                    )
                ) {
                    if (additionalDetailsType.contains("Ticket/PriceLevel")) {
                        // With price level the key becomes "class;level", for example "2;B".
                        key = "${myTicket.ticketClass};${myTicket.priceLevel}"
                    } else {
                        key = myTicket.ticketClass!!
                    }
                } else {
                    if (additionalDetailsType.contains("Ticket/Key") && additionalDetailsType.contains(
                            "TicketDetail/AreaNumber"
                        )
                    ) {
                        // Only the first detail's area number is used, for example "T1;2100".
                        key = "${myTicket.ticketId};${myTicket.details!![0].areaNumber!!}"
                    } else {
                        if (additionalDetailsType.contains("TicketDetail/AreaNumber")) {
                            key = myTicket.details!![0].areaNumber!!
                        }
                    }
                }
                // Several purchased tickets with the same key add up: allowed 10, used 4 plus
                // allowed 5, used 5 gives 6.
                val quotaPlusUsed: Int = if (offlineQuotaRemaining.containsKey(key)) {
                    offlineQuotaRemaining[key]!! + (myTicket.allowedQuota!! - myTicket.usedQuota!!)
                } else {
                    myTicket.allowedQuota!! - myTicket.usedQuota!!

                }
                offlineQuotaRemaining[key] = quotaPlusUsed
            }
        }

        //get the current product from the shopping cart to calculate , how much quota is deducted from the blueprint (a return ticket plus the current selected for example)
        //create the key using the details of the original product
        val productId = product.activeChildProduct!!.ticketDetail!!.properties["productID"] ?: ""

        // deduct the credit already taken by shopping cart items, each keyed by its own product
        shoppingCart.getShoppingCartItems().forEach outer@{ shopCartItem ->
            if (shopCartItem.product.totalCredit > 1) {
                var key = shopCartItem.product.activeChildProduct!!.efaId
                val itemProductId = shopCartItem.product.activeChildProduct!!.ticketDetail?.properties?.get("productID") ?: ""

                if (additionalDetailsType.contains("Ticket/TicketClass") || additionalDetailsType.contains(
                        "TicketDetail/ProductId"
                    )
                ) {

                    if (additionalDetailsType.contains("Ticket/PriceLevel")) {
                        key =
                            "$itemProductId;${
                                shopCartItem.product.activeChildProduct!!.ticketDetail!!.priceLevel
                            }"
                    } else key = itemProductId
                } else {
                    if (additionalDetailsType.contains("Ticket/Key") && additionalDetailsType.contains(
                            "TicketDetail/AreaNumber"
                        )
                    ) {
                        key =
                            "${shopCartItem.product.activeChildProduct!!.efaId};${
                                shopCartItem.product.activeChildProduct!!.areaNumber!!
                            }"
                    } else {
                        if (additionalDetailsType.contains("TicketDetail/AreaNumber")) {
                            key = "${shopCartItem.product.activeChildProduct!!.areaNumber!!}"
                        } else {
                            key =
                                shopCartItem.product.activeChildProduct!!.efaId
                        }
                    }
                }
                // A key that is missing or already at zero is treated as a fresh credit product:
                // the item takes one of its totalCredit, so totalCredit 5 stores 4.
                val quotaCheck = if (offlineQuotaRemaining.containsKey(key)) {
                    offlineQuotaRemaining[key]!!
                } else 0

                if (quotaCheck == 0) {
                    offlineQuotaRemaining[key] = shopCartItem.product.totalCredit - 1
                } else {
                    // Otherwise the cart item uses one unit of the quota already counted, for
                    // example 6 becomes 5.
                    offlineQuotaRemaining[key] = offlineQuotaRemaining[key]!! - 1
                }
            }
        }

        //create the key for the current product accordingly
        val productKeyRealTicket =
            product.activeChildProduct!!.efaId

        val key: String
        // The key follows the same precedence as above: class or product id first, then key with
        // area, then area alone, then the efa id.
        if (additionalDetailsType.contains("Ticket/TicketClass") || additionalDetailsType.contains("TicketDetail/ProductId")) {

            if (additionalDetailsType.contains("Ticket/PriceLevel")) {
                key = "$productId;${product.activeChildProduct!!.ticketDetail!!.priceLevel}"
            } else key = productId

        } else {
            if (additionalDetailsType.contains("Ticket/Key") && additionalDetailsType.contains(
                    "TicketDetail/AreaNumber"
                )
            ) {
                key =
                    "${product.activeChildProduct!!.efaId};${product.activeChildProduct!!.areaNumber!!}"
            } else {
                if (additionalDetailsType.contains("TicketDetail/AreaNumber")) {
                    key = "${product.activeChildProduct!!.areaNumber!!}"
                } else {
                    key = productKeyRealTicket
                }
            }
        }
        //check hashmap for this key and if the quota is > 0
        //if quota in map is > 0 then set remainingQuota to the quota from the hashmap and the price to 0
        if (offlineQuotaRemaining.containsKey(key)) {
            val quota = offlineQuotaRemaining[key]!!
            // A stored quota of zero or below leaves remainingQuota and price as they were.
            if (quota > 0) {
                product.activeChildProduct!!.remainingQuota = quota
                // Remaining quota makes this purchase free.
                product.activeChildProduct!!.price = Price(0.0)
            }
        } else {
            // -1 marks that no quota is known for this key.
            product.activeChildProduct!!.remainingQuota = -1
        }
    }
}
