package net.belteria.ticketing

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import net.belteria.ticketing.blueprint.CreditRestrictions
import net.belteria.ticketing.data.TicketDetail

/**
 * Data class equality and hashing cover every constructor field, including the var ones, so
 * changing actualPrice, isFavourite or the selected child changes equals and hashCode.
 */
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
    companion object {
        val Source_DirectPurchase = 0
        val Source_FromJP = 1

        /**
         * Malformed JSON makes decodeFromString throw rather than return null; null comes back
         * only when the text is the JSON literal null.
         */
        fun fromJson(str: String): Product?
            = jsonTicketingParserEncodingDefaults.decodeFromString(str)

        /**
         * Encodes the whole list as one JSON array, so it pairs with decoding a List<Product>, not
         * with fromJson.
         */
        fun toJson(products: List<Product>): String
            = jsonTicketingParserEncodingDefaults.encodeToString(products)
    }

    var customProperties: JsonObject = JsonObject(emptyMap())

    fun toJson(): String
        = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)

    internal fun allProductOptions(): List<ProductOption<*>> {
        // Keeps the order configurable, then required, then optional, and keeps duplicates.
        return listOf(configurableOptions, customRequiredOptions, customOptionalOptions).flatten()
    }
}
