/*
 * Fetches product blueprints over HTTP and turns each currently valid one into a Product with its
 * options, child products, dependencies, bonus tickets, category and terms. There are two paths.
 * generateProductList builds direct-purchase products and hands option building to the
 * TariffValidator whose tariffKey matches the product's tariff. generateProductListForTripResults
 * builds trip-result products and derives options itself from the keys present in each blueprint
 * JSON object. Both append a seconds-based query suffix to the URL, return a (products, error)
 * pair, and call the open hooks getFromPriceBasedOnChildren and generateCustomProperties for every
 * product so a subclass can add price and extra data.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.extensions.serialization.toJsonObject
import net.belteria.ticketing.AreaChoiceProductOption
import net.belteria.ticketing.AuthorizationPermissionProductionOption
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.EavCodeProductOption
import net.belteria.ticketing.EndStopProductOption
import net.belteria.ticketing.ExtraTariffAreasProductOption
import net.belteria.ticketing.OriginStopTariffAuthorityAssignedIdProductOption
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.OriginZoneNameProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevelCodeProductOption
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductCategory
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.RouteAreasProductOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.TargetZoneNameProductOption
import net.belteria.ticketing.TermsAndConditions
import net.belteria.ticketing.TicketDependency
import net.belteria.ticketing.TicketManager
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.toStringMap
import net.belteria.ticketing.http.DirectProductListRequest
import net.belteria.ticketing.http.TripResultProductListRequest
import net.belteria.ticketing.validator.TariffValidator

/**
 * Package-wide logger; its debug calls receive the function objects defined alongside, each
 * producing a constant message string.
 */
internal val logger = Logging.logger("ProductListGenerator")

/**
 * Open so a subclass can override the price and custom-property hooks. tariffValidators is
 * searched by tariff for each option list on the direct-purchase path; the trip-result path does
 * not use it.
 */
open class ProductListGenerator(
    protected val tariffValidators: List<TariffValidator>
) {

    // Returns (products, null) on success and (null, error) otherwise. A null url fails at once
    // without any request, and isExternal is passed down to every validator call.
    suspend fun generateProductList(url: String?, isExternal: Boolean = false): Pair<List<Product>?, BelteriaError?> {
        if (url == null) return null to TicketingError(TicketingErrorCodes.InternalError.code, "No URL provided for product list")
        val request = DirectProductListRequest()
        // Appends the current seconds since 1970 so repeated fetches use different URLs, e.g. url
        // "x" at second 1000 becomes "x?_1000".
        val urlWithCacheBuster = "$url?_${DateTime().secondsSince1970}"
        val result = request.run(url = urlWithCacheBuster)
        val error = result.error()
        // Only a response with no error and a body counts as success; a body whose products are
        // null yields an empty list rather than an error.
        if (error == null && result.data != null) {
            val blueprintArray = result.data?.products ?: emptyList()
            val productList = generateProductListFromBlueprint(blueprintArray, isExternal)
            return productList to null
        } else {
            // A failure without an error object is reported as an internal error, so the caller
            // always gets a non-null error on this branch.
            return null to (error ?: TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "DirectProductListRequest Response was empty"
                    ))
        }
    }


    // Builds one Product per blueprint whose validity window contains the present moment, keeping
    // input order; expired or not-yet-valid blueprints are dropped without notice.
    private fun generateProductListFromBlueprint(bluePrintList: List<ParentProductBlueprint>, isExternal: Boolean = false): List<Product> {
        if (bluePrintList.isEmpty()) {
            return emptyList()
        }
        val products = mutableListOf<Product>()

        bluePrintList.forEach { productBlueprint ->
            if (DateTime() >= productBlueprint.validFrom && (productBlueprint.validUntil == null || DateTime() <= productBlueprint.validUntil)) {
                // Dependencies come from the TicketNeeded array inside the required custom
                // options; a missing options object or key gives null, not an empty list.
                val dependencies: List<TicketDependency>? = productBlueprint.customOptionsRequiredBlueprint?.let { blueprints ->
                    if (!blueprints.containsKey("TicketNeeded")) return@let null

                    logger.debug(ProductListGeneratorGenerateProductListFromBlueprintClosure)
                    // Each entry must be a JSON object with EfaId and Name primitives; any other
                    // shape makes the cast or the !! throw, which ends generation of the whole
                    // list.
                    val array = blueprints["TicketNeeded"] as JsonArray

                    return@let array.map {
                        val dependencyObject = it as JsonObject
                        logger.debug(ProductListGeneratorGenerateProductListFromBlueprintClosure2)
                        TicketDependency(dependencyObject["EfaId"]!!.jsonPrimitive.content, dependencyObject["Name"]!!.jsonPrimitive.content)
                    }
                }

                // Bonus tickets use the same entry shape as dependencies but are read from the
                // TicketAdded array.
                val addedProducts: List<TicketDependency>? = productBlueprint.customOptionsRequiredBlueprint?.let { blueprints ->
                    if (!blueprints.containsKey("TicketAdded")) return@let null

                    val array = blueprints["TicketAdded"] as JsonArray
                    logger.debug(ProductListGeneratorGenerateProductListFromBlueprintClosure3)

                    return@let array.map {
                        val dependencyObject = it as JsonObject
                        logger.debug(ProductListGeneratorGenerateProductListFromBlueprintClosure4)
                        TicketDependency(dependencyObject["EfaId"]!!.jsonPrimitive.content, dependencyObject["Name"]!!.jsonPrimitive.content)
                    }
                }

                // Each blacklist element is an object whose first key is the numeric payment
                // method id, e.g. {"3": ...} gives 3; an empty object or a non-numeric key throws.
                val blacklist: List<Int>? = productBlueprint.paymentMethodBlacklist?.map { jsonObj ->
                    jsonObj.jsonObject.keys.first().toInt()
                }
                // Each terms entry keeps its map key as identifier alongside title, text and
                // links.
                val termsAndConditions = productBlueprint.termsAndConditions?.map { termsAndConditionBlueprint ->
                    TermsAndConditions(termsAndConditionBlueprint.key, termsAndConditionBlueprint.value.title, termsAndConditionBlueprint.value.text, termsAndConditionBlueprint.value.links)
                }

                // Direct products get source Source_DirectPurchase; missing efaId and name become
                // empty strings and a missing totalCredit becomes 1. Required custom options are
                // built disabled, optional ones enabled, and configurable options go through the
                // validator's combined builder.
                val product = Product(
                        tariff = productBlueprint.tariff,
                        efaId = productBlueprint.efaId ?: "",
                        description = TicketManager.parseTranslatedText(productBlueprint.description),
                        rawDescriptionMap = productBlueprint.description,
                        name = productBlueprint.name ?: "",
                        shortDescription = TicketManager.parseTranslatedText(productBlueprint.shortDescription),
                        rawShortDescriptionMap = productBlueprint.shortDescription,
                        isHidden = productBlueprint.productHidden,
                        source = Product.Source_DirectPurchase,
                        fromPrice = getFromPriceBasedOnChildren(productBlueprint),
                        ticketDependencies = dependencies,
                        configurableOptions = generateProductOptions(productBlueprint, productBlueprint.configurableOptionsBlueprint, isExternal),
                        customRequiredOptions = generateProductOptions(productBlueprint, productBlueprint.customOptionsRequiredBlueprint, isExternal, false, true),
                        customOptionalOptions = generateProductOptions(productBlueprint, productBlueprint.customOptionsOptionalBlueprint, isExternal, isCustomOptions = true),
                        childProducts = generateChildProducts(productBlueprint, isExternal),
                        totalCredit = productBlueprint.totalCredit ?: 1,
                        productCategory = generateProductCategory(productBlueprint),
                        sort = productBlueprint.sort,
                        canBePurchasedExternally = checkCanBePurchasedExternally(productBlueprint),
                        bonusTickets = addedProducts,
                        creditRestrictions = productBlueprint.creditRestrictions,
                        areaRestriction = productBlueprint.areaRestriction,
                        jpOnly = productBlueprint.jpOnly,
                        isBestSelling = productBlueprint.isBestSelling,
                        paymentMethodBlacklist = blacklist,
                        termsAndConditions = termsAndConditions,
                ).apply {
                    // customProperties is assigned after construction from the overridable hook;
                    // the base hook leaves it as an empty JSON object.
                    customProperties = generateCustomProperties(productBlueprint)
                }

                products.add(product)
            }
        }

        return products
    }

    // Reads the ExternalPurchase flag from the configurable options. A missing key or options
    // object gives false, and any parse failure, such as a non-boolean value, is caught and also
    // gives false.
    private fun checkCanBePurchasedExternally(productBlueprint: ParentProductBlueprint): Boolean {
        var result = false

        try {
            val configurableOptions = productBlueprint.configurableOptionsBlueprint

            if (configurableOptions != null && configurableOptions.containsKey("ExternalPurchase")) {
                result = configurableOptions["ExternalPurchase"]?.jsonPrimitive?.boolean ?: false
            }
        } catch (ignored: Exception) {
        }

        return result
    }

    // Returns null when the blueprint has no category object; otherwise every missing field falls
    // back to a default instead of failing.
    private fun generateProductCategory(productBlueprint: ParentProductBlueprint): ProductCategory? {
        if (productBlueprint.productCategoryBlueprint != null) {
            val productCatBlueprint = productBlueprint.productCategoryBlueprint ?: return null

            // Name and Description may be a plain string or a translation object resolved through
            // TicketManager.parseTranslatedText; a missing key or any other shape gives an empty
            // string.
            val productCategoryName = when (val productCatNameObj = productCatBlueprint["Name"]) {
                is JsonPrimitive -> productCatNameObj.content
                is JsonObject -> TicketManager.parseTranslatedText(productCatNameObj.toStringMap())
                else -> ""
            }

            val productCategoryDescription = when (val productCatDescObj = productCatBlueprint["Description"]) {
                is JsonPrimitive -> productCatDescObj.content
                is JsonObject -> TicketManager.parseTranslatedText(productCatDescObj.toStringMap())
                else -> ""
            }

            // Sort falls back to -1 and the tariff strings to empty, the same defaults
            // ProductCategoryBlueprint declares.
            val sort = productCatBlueprint["Sort"]?.jsonPrimitive?.int ?: -1
            val tariff = productCatBlueprint["Tariff"]?.jsonPrimitive?.content ?: ""
            val tariffDisplay: String = productCatBlueprint["TariffDisplay"]?.jsonPrimitive?.content ?: ""

            return ProductCategory(
                    sort = sort,
                    tariff = tariff,
                    tariffDisplay = tariffDisplay,
                    description = productCategoryDescription,
                    name = productCategoryName
            )
        }

        return null
    }

    // Maps each child blueprint in order. Only the first element of parkingPlace, passengerType
    // and persons is kept, e.g. persons [2, 4] gives two passengers. Missing values default to
    // empty strings, price 0.0 or one passenger. Child options always go through the custom-option
    // builder of the parent's tariff validator, with required ones disabled and optional ones
    // enabled.
    protected fun generateChildProducts(productBlueprint: ParentProductBlueprint, isExternal: Boolean = false): List<ChildProduct> {
        val childProducts = mutableListOf<ChildProduct>()

        productBlueprint.childProducts.forEach {
            childProducts.add(ChildProduct(
                    efaId = it.efaId ?: "",
                    description = TicketManager.parseTranslatedText(it.description),
                    rawDescriptionMap = it.description,
                    name = it.name ?: "",
                    shortDescription = TicketManager.parseTranslatedText(it.shortDescription),
                    rawShortDescriptionMap = it.shortDescription,
                    parkingPlace = it.parkingPlace?.firstOrNull() ?: "",
                    passengerType = it.passengerType?.firstOrNull() ?: "",
                    priceLevelDisplay = it.priceLevelDisplay ?: "",
                    priceLevels = it.priceLevels ?: emptyList(),
                    price = Price(it.price ?: 0.0),
                    numberOfPassenger = it.persons?.firstOrNull() ?: 1,
                    customRequiredOptions = generateProductOptionsForChildProduct(it.customOptionsRequiredBlueprint, productBlueprint.tariff, isExternal, false),
                    customOptionalOptions = generateProductOptionsForChildProduct(it.customOptionsOptionalBlueprint, productBlueprint.tariff, isExternal, true),
                    creditRestrictions = it.creditRestrictions,
                    jpOnly = it.jpOnly
            ))
        }

        return childProducts
    }

    // Protected and open so a subclass can supply a from-price; the base class returns zero for
    // every product.
    protected open fun getFromPriceBasedOnChildren(blueprint: ParentProductBlueprint): Price {
        return Price(0.0)
    }

    // Base hook gives each product a fresh empty JSON object; a subclass can return extra
    // properties, which both list paths attach after construction.
    protected open fun generateCustomProperties(blueprint: ParentProductBlueprint): JsonObject {
        return LinkedHashMap<String, JsonElement>().toJsonObject()
    }

    // Picks the last validator whose tariffKey equals the product tariff ignoring case, so later
    // list entries win over earlier duplicates; no options object or no matching validator gives
    // an empty list. Custom lists go to generateCustomProductOptions with the options object
    // alone, and the others go to generateConfigurableAndCustomProductOptions, which also gets the
    // whole blueprint.
    private fun generateProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject?,
        isExternal: Boolean = false,
        areOptionsEnabled: Boolean = true,
        isCustomOptions: Boolean = false
    ): List<ProductOption<*>> {

        blueprintListObject?.let { blueprintList ->
            val tariffValidator = tariffValidators.findLast { it.tariffKey.equals(blueprintObject.tariff, ignoreCase = true) }

            return if (isCustomOptions) {
                tariffValidator?.generateCustomProductOptions(blueprintList, isExternal = isExternal, areOptionsEnabled = areOptionsEnabled) ?: emptyList()
            } else {
                tariffValidator?.generateConfigurableAndCustomProductOptions(blueprintObject, blueprintList, isExternal = isExternal, areOptionsEnabled = areOptionsEnabled) ?: emptyList()
            }
        } ?: return emptyList()
    }

    // Child counterpart of generateProductOptions that takes the parent's tariff for the validator
    // lookup and always uses the custom-option builder.
    private fun generateProductOptionsForChildProduct(
            blueprintListObject: JsonObject?,
            tariff: String?,
            isExternal: Boolean = false,
            areOptionsEnabled: Boolean = true
    ): List<ProductOption<*>> {

        blueprintListObject?.let { blueprintList ->
            val tariffValidator = tariffValidators.findLast { it.tariffKey.equals(tariff, ignoreCase = true) }
            return tariffValidator?.generateCustomProductOptions(blueprintList, isExternal = isExternal, areOptionsEnabled = areOptionsEnabled) ?: emptyList()
        } ?: return emptyList()
    }

    // Returns (products, null) on success and otherwise passes the request error through
    // unchanged, so a response with neither data nor error yields (null, null).
    suspend fun generateProductListForTripResults(url: String?): Pair<List<Product>?, BelteriaError?> {
        val urlWithCacheBuster = "$url?_${DateTime().secondsSince1970}"
        // Prints the full request URL to standard output, not through the logger.
        println("PRODUCT LIST URL: $urlWithCacheBuster")
        val request = TripResultProductListRequest()
        val result = request.run(url = urlWithCacheBuster)
        val error = result.error()
        if (error == null && result.data != null) {
            val blueprintArray = result.data?.products ?: emptyList()
            val productList = generateTripResultProductListFromBlueprint(blueprintArray)

            return productList to null
        } else {
            return null to error
        }
    }

    // Same validity filter and the same dependency, bonus, blacklist and terms handling as the
    // direct path, but products get source Source_FromJP and options come from
    // generateTripResultsProductOptions with no isExternal flag.
    private fun generateTripResultProductListFromBlueprint(bluePrintList: List<ParentProductBlueprint>): List<Product> {
        if (bluePrintList.isEmpty()) {
            return emptyList()
        }
        val products = mutableListOf<Product>()

        bluePrintList.forEach { product ->
            if (DateTime() >= product.validFrom && (product.validUntil == null || DateTime() <= product.validUntil)) {
                val dependencies: List<TicketDependency>? = product.customOptionsRequiredBlueprint?.let { blueprint ->
                    if (!blueprint.containsKey("TicketNeeded")) return@let null

                    logger.debug(ProductListGeneratorGenerateTripResultProductListFromBlueprintClosure)
                    val array: JsonArray = blueprint["TicketNeeded"] as JsonArray
                    return@let array.map {
                        val dependencyObject = it as JsonObject
                        logger.debug(ProductListGeneratorGenerateTripResultProductListFromBlueprintClosure2)
                        TicketDependency(dependencyObject["EfaId"]!!.jsonPrimitive.content, dependencyObject["Name"]!!.jsonPrimitive.content)
                    }
                }

                val addedProducts: List<TicketDependency>? = product.customOptionsRequiredBlueprint?.let { blueprint ->
                    if (!blueprint.containsKey("TicketAdded")) return@let null

                    val array = blueprint["TicketAdded"] as JsonArray
                    logger.debug(ProductListGeneratorGenerateTripResultProductListFromBlueprintClosure3)
                    return@let array.map {
                        val dependencyObject = it as JsonObject
                        logger.debug(ProductListGeneratorGenerateTripResultProductListFromBlueprintClosure4)
                        TicketDependency(dependencyObject["EfaId"]!!.jsonPrimitive.content, dependencyObject["Name"]!!.jsonPrimitive.content)
                    }
                }

                val blacklist: List<Int>? = product.paymentMethodBlacklist?.map { jsonObj ->
                    jsonObj.jsonObject.keys.first().toInt()
                }
                val termsAndConditions = product.termsAndConditions?.map { termsAndConditionBlueprint ->
                    TermsAndConditions(termsAndConditionBlueprint.key, termsAndConditionBlueprint.value.title, termsAndConditionBlueprint.value.text, termsAndConditionBlueprint.value.links)
                }

                // Fields not passed here, such as category, sort, raw description maps, jpOnly and
                // the external-purchase flag, take whatever defaults Product declares. All three
                // option lists use the same key-driven builder, so required and optional options
                // are not told apart by enabled state here.
                val finalProduct = Product(
                        tariff = product.tariff,
                        efaId = product.efaId ?: "",
                        description = TicketManager.parseTranslatedText(product.description),
                        name = product.name ?: "",
                        shortDescription = TicketManager.parseTranslatedText(product.shortDescription),
                        isHidden = product.productHidden,
                        fromPrice = getFromPriceBasedOnChildren(product),
                        ticketDependencies = dependencies,
                        configurableOptions = generateTripResultsProductOptions(product, product.configurableOptionsBlueprint),
                        customRequiredOptions = generateTripResultsProductOptions(product, product.customOptionsRequiredBlueprint),
                        customOptionalOptions = generateTripResultsProductOptions(product, product.customOptionsOptionalBlueprint),
                        childProducts = generateChildProducts(product),
                        totalCredit = product.totalCredit ?: 1,
                        creditRestrictions = product.creditRestrictions,
                        areaRestriction = product.areaRestriction,
                        isBestSelling = product.isBestSelling,
                        source = Product.Source_FromJP,
                        bonusTickets = addedProducts,
                        paymentMethodBlacklist = blacklist,
                        termsAndConditions = termsAndConditions,
                ).apply {
                    customProperties = generateCustomProperties(product)
                }

                products.add(finalProduct)
            }
        }

        return products
    }

    // Builds options by checking known keys one at a time, so the result order follows these
    // checks, not the JSON. For several keys a JSON null value adds the option while an object can
    // suppress it through Hidden. Many options are added with enabled set to false; stop, price
    // level, relation id, passenger count, authorization and ticket holder options keep their
    // default enabled state.
    private fun generateTripResultsProductOptions(blPrint: ParentProductBlueprint, blueprintListObject: JsonObject?): List<ProductOption<*>> {
        blueprintListObject?.let { blueprintList ->
            val productOptions: MutableList<ProductOption<*>> = mutableListOf()

            if (blueprintList.containsKey("AuthorizationRequired")) {
                // Authorization is only required for a true value; false adds nothing and a
                // non-boolean value throws.
                if (blueprintList.getValue("AuthorizationRequired").jsonPrimitive.boolean) {
                    productOptions.add(AuthorizationPermissionProductionOption())
                }
            }

            if (blueprintList.containsKey("PriceLevel")) {
                val priceLevelObject: JsonElement? = blueprintList["PriceLevel"]
                // A null price level adds an option with no levels; an object adds it unless
                // Hidden is true, and any other value counts as not hidden.
                if (priceLevelObject == JsonNull) {
                    productOptions.add(PriceLevelProductionOption(ArrayList()))
                } else {
                    priceLevelObject?.let {
                        val priceLevelInformationObject = priceLevelObject as? JsonObject
                        val isHidden: Boolean = priceLevelInformationObject?.get("Hidden")?.jsonPrimitive?.boolean ?: false

                        if (!isHidden) {
                            productOptions.add(PriceLevelProductionOption(ArrayList()))
                        }
                    }
                }
            }

            // Any PriceLevelCode key adds a disabled option whose initial and actual data are the
            // code text, or null for a JSON null.
            blueprintList["PriceLevelCode"]?.let {
                val priceLevelCode = it.jsonPrimitive.contentOrNull
                productOptions.add(PriceLevelCodeProductOption(initialData = priceLevelCode, actualData = priceLevelCode).apply { enabled = false })
            }

            if (blueprintList.containsKey("Persons")) {
                // Offers the distinct first person counts of the children in ascending order, e.g.
                // children with persons [2], [1] and [2] give [1, 2]; children without persons are
                // skipped.
                val persons = blPrint.childProducts.mapNotNull { it.persons?.firstOrNull() }.distinct().sorted()
                productOptions.add(PassengerCountProductOption(persons))
            }

            if (blueprintList.containsKey("OriginStop")) {
                // A JSON null origin stop adds an option with no filter.
                if (blueprintList["OriginStop"] is JsonNull) {
                    productOptions.add(StartStopProductOption())
                } else {
                    val stopObject = blueprintList["OriginStop"] as JsonObject?
                    // A present stop object is only offered when it carries "Hidden" set to false
                    val isSkipped: Boolean = stopObject != null &&
                        (!stopObject.containsKey("Hidden") || (stopObject["Hidden"]?.jsonPrimitive?.boolean ?: false))

                    // When the stop is kept, its Filter object, if present, is copied as a string
                    // map onto the option.
                    if (!isSkipped) {
                        val startStopProductOption = StartStopProductOption()
                        val filter = stopObject?.get("Filter") as JsonObject?

                        filter?.let {
                            startStopProductOption.filter = it.toStringMap()
                        }

                        productOptions.add(startStopProductOption)
                    }
                }
            }

            if (blueprintList.containsKey("DestinationStop")) {
                // Destination stops follow the same null and Hidden rules as origin stops but
                // carry no filter.
                if (blueprintList["DestinationStop"] is JsonNull) {
                    productOptions.add(EndStopProductOption())
                } else {
                    val stopObject = blueprintList["DestinationStop"] as JsonObject?
                    val isSkipped: Boolean = stopObject != null &&
                        (!stopObject.containsKey("Hidden") || (stopObject["Hidden"]?.jsonPrimitive?.boolean ?: false))

                    if (!isSkipped) {
                        productOptions.add(EndStopProductOption())
                    }
                }
            }

            if (blueprintList.containsKey("ValidFrom")) {
                // ValidFrom must be an object. Type "date" gives a disabled fixed-time option and
                // "month" a disabled month-and-year option; a missing or other type gives the
                // factory's fixed date and time option. In every case the option starts at the
                // current moment and is capped there.
                val jsonObjectValidFrom = blueprintList["ValidFrom"] as JsonObject
                val validFromType = if (jsonObjectValidFrom.containsKey("Type")) jsonObjectValidFrom["Type"]!!.jsonPrimitive.content else null
                val dateTimeProductOption: DateTimeProductOption = if (validFromType == "date") {
                    DateTimeProductOption(
                        maxDateTime = DateTime(),
                        actualData = DateTime(),
                        type = DateTimeProductOption.Type.FIXED_TIME
                    ).apply { enabled = false }
                } else if (validFromType == "month") {
                    DateTimeProductOption(
                        maxDateTime = DateTime(),
                        actualData = DateTime(),
                        type = DateTimeProductOption.Type.MONTH_YEAR
                    ).apply { enabled = false }
                } else {
                    DateTimeProductOption.createFixedDateAndTime(defaultDateTime = DateTime(), maximumDateTime = DateTime())
                }
                productOptions.add(dateTimeProductOption)
            }

            if (blueprintList.containsKey("RelationId")) {
                val relationIdObject = blueprintList["RelationId"]
                // The relation id, like the target zone keys below, is added for a JSON null or
                // for an object whose Hidden is not true.
                if (relationIdObject !== JsonNull) {
                    val relationIdInformation = relationIdObject as JsonObject?
                    val isHidden: Boolean = relationIdInformation?.get("Hidden")?.jsonPrimitive?.boolean ?: false
                    if (isHidden == false) {
                        productOptions.add(RelationIdValueProductionOption())
                    }
                } else {
                    productOptions.add(RelationIdValueProductionOption())
                }
            }

            if (blueprintList.containsKey("OriginZoneName")) {
                // Origin zone name and id are added disabled whenever their keys exist, whatever
                // the value.
                productOptions.add(OriginZoneNameProductOption().apply { enabled = false })
            }

            if (blueprintList.containsKey("OriginZoneId")) {
                productOptions.add(OriginZoneIdProductOption().apply { enabled = false })
            }

            if (blueprintList.containsKey("TargetZoneName")) {
                val targetZoneNameObject = blueprintList["TargetZoneName"]
                // Target zone options are always disabled, even when offered.
                if (targetZoneNameObject !== JsonNull) {
                    val targetZoneName = targetZoneNameObject as JsonObject?
                    val isHidden = targetZoneName?.get("Hidden")?.jsonPrimitive?.boolean ?: false
                    if (isHidden == false) {
                        productOptions.add(TargetZoneNameProductOption().apply { enabled = false })
                    }
                } else {
                    productOptions.add(TargetZoneNameProductOption().apply { enabled = false })
                }
            }

            if (blueprintList.containsKey("TargetZoneId")) {
                val targetZoneIdObject = blueprintList["TargetZoneId"]
                if (targetZoneIdObject !== JsonNull) {
                    val targetZoneId = targetZoneIdObject as JsonObject?
                    val isHidden = targetZoneId?.get("Hidden")?.jsonPrimitive?.boolean ?: false
                    if (isHidden == false) {
                        productOptions.add(TargetZoneIdProductOption().apply { enabled = false })
                    }
                } else {
                    productOptions.add(TargetZoneIdProductOption().apply { enabled = false })
                }
            }

            if (blueprintList.containsKey("EavCode")) {
                productOptions.add(EavCodeProductOption().apply { enabled = false })
            }

            if (blueprintList.containsKey("AreaChoice")) {
                val areaChoiceObject = blueprintList["AreaChoice"]
                // The area choice text becomes both the initial and the actual data of a disabled
                // option.
                val areaChoice = areaChoiceObject?.jsonPrimitive?.content
                productOptions.add(
                    AreaChoiceProductOption(
                        initialData = areaChoice,
                        actualData = areaChoice
                    ).apply { enabled = false }
                )
            }

            if (blueprintList.containsKey("ProductNumber")) {
                productOptions.add(ProductNumberProductOption().apply { enabled = false })
            }

            if (blueprintList.containsKey("RouteAreas")) {
                productOptions.add(RouteAreasProductOption().apply { enabled = false })
            }

            if (blueprintList.containsKey("OriginStopTariffAuthorityAssignedId")) {
                // Accepts Hidden in either capitalization; this option is always added, and Hidden
                // true only leaves it disabled.
                val systemIdObject: JsonObject? = blueprintList["OriginStopTariffAuthorityAssignedId"] as JsonObject?
                val hidden: JsonElement? = systemIdObject?.get("Hidden") ?: systemIdObject?.get("hidden")
                val isHidden: Boolean = hidden?.jsonPrimitive?.boolean ?: false
                productOptions.add(OriginStopTariffAuthorityAssignedIdProductOption().apply { enabled = isHidden == false })
            }

            if (blueprintList.containsKey("TicketHolder")) {
                // TicketHolder adds a passenger info option without changing its enabled state.
                productOptions.add(PassengerInfoProductOption())
            }

            if (blueprintList.containsKey("ExtraTariffArea")) {
                // Extra tariff areas are requested sorted and disabled.
                productOptions.add(ExtraTariffAreasProductOption(isSorted = true).apply { enabled = false })
            }

            return productOptions
        } ?: return emptyList()
    }
}
