/*
 * Describes a purchasable product as a serializable record, checks whether its options are
 * complete, and turns it into a shop order. A product carries three groups of options and its
 * child products; allProductOptions joins the groups so that deepEquals and isEqualForChecking can
 * compare two products. isPurchasable validates the options, letting the selected child's required
 * and optional options take precedence over the product's own. generateOrder looks up options by
 * key, reads the active child product and the main ticket detail, and fills an Order with the help
 * of the formatting functions at the end.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.ticketing.blueprint.CreditRestrictions
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.PurchaseTicketDetail
import net.belteria.ticketing.extension.searchForProductOption

@Serializable
data class Product constructor(
    val tariff: String? = "",
    val efaId: String = "",
    val description: String = "",
    @Transient
    val rawDescriptionMap: Map<String, String>? = null,
    val name: String = "",
    val shortDescription: String = "",
    @Transient
    val rawShortDescriptionMap: Map<String, String>? = null,
    val isHidden: Boolean = false,
    val fromPrice: Price? = null,
    var actualPrice: Price? = null,
    val configurableOptions: List<ProductOption<*>>,
    val customRequiredOptions: List<ProductOption<*>>,
    val customOptionalOptions: List<ProductOption<*>>,
    val childProducts: List<ChildProduct>,
    val totalCredit: Int = 1,
    var mainTicketDetail: TicketDetail? = null,
    var activeChildProduct: ChildProduct? = null,
    val sort: Int = -1,
    val productCategory: ProductCategory? = null,
    val canBePurchasedExternally: Boolean = false,
    var isFavourite: Boolean = false,
    var selectedChild: ChildProduct? = null,
    val creditRestrictions: CreditRestrictions? = null,
    val ticketDependencies: List<TicketDependency>? = null,
    val bonusTickets: List<TicketDependency>? = null,
    val source: Int = Source_DirectPurchase,
    val areaRestriction: String? = null,
    val jpOnly: Boolean = false,
    val isBestSelling: Boolean = false,
    val paymentMethodBlacklist: List<Int>? = null,
    val termsAndConditions: List<TermsAndConditions>? = null
) {
    /**
     * Source takes one of these two values and defaults to Source_DirectPurchase.
     */
    companion object {
        val Source_DirectPurchase = 0
        val Source_FromJP = 1

        /**
         * Malformed input makes the library throw rather than return null.
         */
        fun fromJson(str: String): Product?
            = jsonTicketingParserEncodingDefaults.decodeFromString(str)

        /**
         * Encodes the whole list as one JSON array with the same shared parser configuration.
         */
        fun toJson(products: List<Product>): String
            = jsonTicketingParserEncodingDefaults.encodeToString(products)
    }

    /**
     * Because it is declared in the body, it is not part of the data class equals, hashCode, copy
     * or toString, although it still has a default for decoding.
     */
    var customProperties: JsonObject = JsonObject(emptyMap())

    fun toJson(): String
        = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)

    /**
     * The order is configurable, then required, then optional, and deepEquals depends on it
     * because it compares by position.
     */
    internal fun allProductOptions(): List<ProductOption<*>> {
        return listOf(configurableOptions, customRequiredOptions, customOptionalOptions).flatten()
    }
}

private val logger = Logging.logger("Product")

/**
 * Compares options pairwise by index with isEqualForChecking, so the same options in a different
 * order count as different.
 */
fun List<ProductOption<*>>.deepEquals(other: List<ProductOption<*>>): Boolean {
  if (this.isEmpty() && other.isEmpty()) {
    return true
  }

  if (this.size != other.size) {
    return false
  }

  return withIndex().all {
    it.value.isEqualForChecking(other[it.index])
  }
}

/**
 * Every group of options must be valid for a purchase, and each invalid option found is logged at
 * debug level.
 */
fun Product.isPurchasable(): Boolean {

  // all stops at the first invalid option, so only that one is logged.
  val validFixedOptions = this.configurableOptions.all {
    if (it.isProductOptionValid()) true
    else {
      logger.debug { "Product Validation: Missing Option $it" }
      false
    }
  }

  // Required options are checked only when all fixed options are valid.
  val validRequiredOptions = if (validFixedOptions) {
    // product valid, validate child product

    val activeOptions = mutableListOf<ProductOption<*>>()
    // enabled is set on the shared option objects themselves and stays set even if validation
    // fails later.
    selectedChild?.customRequiredOptions?.forEach { // prioritise child product options
      it.enabled = true
      activeOptions.add(it)
    }
    // Child options come first, so a product option with an equal optionKey is skipped; for
    // example, a child with A and a product with A and B give the child's A plus the product's B.
    customRequiredOptions.forEach { // merge with main product options
      if (!activeOptions.any { search -> search.optionKey == it.optionKey }) {
        it.enabled = true
        activeOptions.add(it)
      }
    }
    activeOptions.all {
      if (it.isProductOptionValid()) true
      else {
        logger.debug { "Product Validation: Missing Option $it" }
        false
      }
    }
  } else { // product already invalid, skip further validation
    false
  }

  // collect optional options of product and child product

  val activeOptions = mutableListOf<ProductOption<*>>()
  // Optional options are merged in the same way but are not marked enabled, and they are checked
  // even when earlier validation failed.
  selectedChild?.customOptionalOptions?.forEach { // prioritise child product options
    activeOptions.add(it)
  }
  customOptionalOptions.forEach { // merge with main product options
    if (!activeOptions.any { search -> search.optionKey == it.optionKey }) {
      activeOptions.add(it)
    }
  }
  val validOptionalOptions = activeOptions.all {
    if (it.isProductOptionValid()) true
    else {
      logger.debug { "Product Validation: Missing Option $it" }
      false
    }
  }

  // An invalid optional option also makes the product not purchasable.
  return validFixedOptions && validRequiredOptions && validOptionalOptions
}

/**
 * Only efaId, name, fromPrice and the options are compared; child products, actualPrice and the
 * mutable state are ignored.
 */
fun Product.isEqualForChecking(other: Product?): Boolean {
  if (other == null) return false

  return this.efaId == other.efaId
      && this.name == other.name
      && this.fromPrice == other.fromPrice
      && this.allProductOptions().deepEquals(other.allProductOptions())
}

/**
 * Each option is cast with as T?, so an option stored under a key with an unexpected type throws
 * ClassCastException.
 */
fun Product.generateOrder(): Order {

  val startStopOption = searchForProductOption("StartStop") as StartStopProductOption?
  var requestedAreaId: String? = null
  var requestedAreaName: String? = null
  // The place name is appended when present; for example, the name "Centre" and the place name
  // "Town" give "Centre, Town".
  startStopOption?.actualData?.let {
    requestedAreaId = startStopOption.actualData?.id
    requestedAreaName = startStopOption.actualData?.name

    val placeName = startStopOption.actualData?.placeName

    if (!placeName.isNullOrEmpty()) {
      requestedAreaName = "$requestedAreaName, ${startStopOption.actualData?.placeName}"
    }
  }

  val requestedDateTimeOption = searchForProductOption("DateTime") as DateTimeProductOption?
  val priceLevelOption = searchForProductOption("PriceLevel") as PriceLevelProductionOption?
  val priceLevelCodeOption = searchForProductOption("PriceLevelCode") as PriceLevelCodeProductOption?
  val userInfoOption = searchForProductOption("PassengerInfo") as PassengerInfoProductOption?
  val eavCodeOption = searchForProductOption("EavCode") as EavCodeProductOption?
  val productNumberOption = searchForProductOption("ProductNumber") as ProductNumberProductOption?
  val originZoneIdOption = searchForProductOption("OriginZoneId") as OriginZoneIdProductOption?
  val originZoneNameOption = searchForProductOption("OriginZoneName") as OriginZoneNameProductOption?
  val targetZoneIdOption = searchForProductOption("TargetZoneId") as TargetZoneIdProductOption?
  val targetZoneNameOption = searchForProductOption("TargetZoneName") as TargetZoneNameProductOption?
  val areaChoiceOption = searchForProductOption("AreaChoice") as AreaChoiceProductOption?
  val originStopTariffAuthorityAssignedIdOption = searchForProductOption(
    "OriginStopTariffAuthorityAssignedId"
  ) as OriginStopTariffAuthorityAssignedIdProductOption?
  val parkingPlaceOption = searchForProductOption("ParkingPlace") as ParkingPlaceProductOption?
  val licensePlateOption = searchForProductOption("LicensePlate") as LicensePlateProductOption?
  val requiredTicketClassOption = searchForProductOption("RequiredTicketClass") as RequiredTicketClassProductOption?
  val requiredTicketNumberOption = searchForProductOption("RequiredTicketNumber") as RequiredTicketNumberProductOption?

  val productId = this.mainTicketDetail?.properties?.get("productID")
  // The traveller count includes the buyer, so "3" yields 2 extra persons. A missing value yields
  // 0, and a non-numeric value throws NumberFormatException.
  val numPassengers = this.mainTicketDetail?.properties?.get("travellers_individuals")?.let {
    it.toInt() - 1
  } ?: 0

  // When a PriceLevel option exists, activeChildProduct and its ticketDetail must be non-null,
  // otherwise !! throws. A non-empty priceLevelPrintText is preferred over the detail's
  // priceLevel.
  val mappedPriceLevel = if (priceLevelOption != null) {
    val ticketDetails = activeChildProduct!!.ticketDetail!!
    val mappedPriceLevel =
      if (ticketDetails.properties.containsKey("priceLevelPrintText")) {
        ticketDetails.properties["priceLevelPrintText"]
      } else null
    if (mappedPriceLevel.isNullOrEmpty()) ticketDetails.priceLevel else mappedPriceLevel
  } else null

  val priceLevelCode = priceLevelCodeOption?.actualData
  logger.debug { "RequestedDataTime: $requestedDateTimeOption" }
  logger.debug { "GenerateOrder Product: $this" }
  // Quotas apply only when totalCredit is above 1: a totalCredit of 10 gives allowedQuota 10 and
  // the child's useQuota, or 1 if that is null, while 1 or less gives 0 for both. productNumber is
  // the main ticket's productID, and only when the ProductNumber option holds data.
  val result = Order(
    areaNumber = activeChildProduct?.areaNumber,
    ticketId = activeChildProduct?.efaId,
    ticket = activeChildProduct?.name ?: this.name,
    vatRate = activeChildProduct?.ticketDetail?.taxPercent,
    tariff = this.tariff?.lowercase(),
    price = activeChildProduct?.price?.total,
    origin = requestedAreaId ?: "",
    originName = requestedAreaName ?: "",
    allowedQuota = if (this.totalCredit > 1) this.totalCredit else 0,
    useQuota = if (this.totalCredit > 1) activeChildProduct?.useQuota ?: 1 else 0,
    dateTime = generateDateTime(requestedDateTimeOption),
    dateTimeUntil = activeChildProduct?.ticketDetail?.validTo?.takeIf { it.isNotEmpty() } ?: "",
    priceLevel = mappedPriceLevel ?: "",
    priceLevelCode = priceLevelCode ?: "",
    ticketClass = this.efaId,
    eavCode = eavCodeOption?.actualData ?: "",
    purchaseUser = generateUserMap(userInfoOption),
    productNumber = if (productNumberOption?.actualData.isNullOrEmpty()) "" else productId,
    purchaseTicketDetail = generatePurchaseTicketDetail(product = this),
    zone = originZoneIdOption?.actualData ?: "",
    zoneName = originZoneNameOption?.actualData ?: "",
    targetZoneName = targetZoneNameOption?.actualData ?: "",
    targetZone = targetZoneIdOption?.actualData ?: "",
    areaChoice = areaChoiceOption?.actualData ?: "",
    extraPersonNum = numPassengers,
    originStopTariffAuthorityAssignedId = originStopTariffAuthorityAssignedIdOption?.actualData,
    parkingPlace = parkingPlaceOption?.actualData,
    licensePlate = licensePlateOption?.actualData,
    requiredTicketClass = requiredTicketClassOption?.actualData?.value,
    requiredTicketNumber = requiredTicketNumberOption?.actualData,
    timeValidity = generateTimeValidity(activeChildProduct?.ticketDetail?.timeValidity)
  )

  logger.debug { "Created Order: $result" }

  return result
}

/**
 * Returns the current time for FIXED_NOW, an empty string when no date was chosen, and otherwise
 * the option's orderDateTime, falling back to the current time.
 */
fun generateDateTime(requestedDateTime: DateTimeProductOption?): String {
  if (requestedDateTime?.type == DateTimeProductOption.Type.FIXED_NOW) {
    return DateTime().toString()
  }

  if (requestedDateTime?.actualData == null) {
    return ""
  }

  if (requestedDateTime.type == DateTimeProductOption.Type.FIXED_TIME
    || requestedDateTime.type == DateTimeProductOption.Type.MONTH_YEAR
  ) {
    // send the current time if the requested time lies more than 15 minutes in the past
    val currentTime = DateTime()
    // For example, a requested time of 10:00 checked at 10:20 is 1200 s old, above the 900 s
    // limit, so the current time is sent. Checked at 10:10 it is 600 s old, so orderDateTime is
    // used.
    if (currentTime.compareTo(requestedDateTime.actualData!!) > 0
      && currentTime.secondsSince1970 - requestedDateTime.actualData!!.secondsSince1970 > 900
    ) {
      return DateTime().toString()
    }
  }

  // fall back to the current time if no order time is set
  return requestedDateTime.orderDateTime?.toString() ?: DateTime().toString()
}

/**
 * Maps the validity name to a numeric code from 1 to 8; null or an unknown name gives 0.
 */
fun generateTimeValidity(timeValidity: String?): Int {
  return when (timeValidity) {
    "SINGLE" -> 1
    "MULTIPLE" -> 2
    "DAY" -> 3
    "WEEK" -> 4
    "MONTH" -> 5
    "HALFYEAR" -> 6
    "YEAR" -> 7
    "OTHER_VALIDITYTIME" -> 8
    else -> 0
  }
}

/**
 * Only non-empty area lists are copied into the result.
 */
fun generatePurchaseTicketDetail(product: Product): PurchaseTicketDetail? {
  val result = PurchaseTicketDetail()
  val extraTariffAreas =
    (product.searchForProductOption("ExtraTariffAreas") as ExtraTariffAreasProductOption?)?.actualData
  if (!extraTariffAreas.isNullOrEmpty()) {
    result.tariffAreas = extraTariffAreas
  }
  val routeAreas =
    (product.searchForProductOption("RouteAreas") as RouteAreasProductOption?)?.actualData
  if (!routeAreas.isNullOrEmpty()) {
    result.routeAreas = routeAreas
  }

  // If neither list was set, null is returned so the order carries no detail object.
  return if (result.routeAreas.isNullOrEmpty() && result.tariffAreas.isNullOrEmpty()) {
    null
  } else result
}

/**
 * Returns null when there is no passenger option or it has no data. Otherwise all four keys are
 * always present, with an empty string for each missing value.
 */
fun generateUserMap(passengerInfoProductOption: PassengerInfoProductOption?): Map<String, String>? {
  val userMap = HashMap<String, String>()
  if (passengerInfoProductOption == null || passengerInfoProductOption.actualData == null) {
    return null
  }
  userMap["LastName"] = passengerInfoProductOption.actualData?.lastName ?: ""
  userMap["FirstName"] = passengerInfoProductOption.actualData?.firstName ?: ""
  userMap["Dob"] = passengerInfoProductOption.actualData?.birthDate?.toString() ?: ""
  val gender = passengerInfoProductOption.actualData?.gender
  // Any other gender, including null, maps to an empty string.
  userMap["Gender"] = when (gender) {
    Gender.MALE -> "m"
    Gender.FEMALE -> "f"
    Gender.DIVERSE -> "x"
    else -> ""
  }

  return userMap
}
