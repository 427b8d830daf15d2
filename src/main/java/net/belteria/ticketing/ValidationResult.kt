package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * The outcome of validating a product: the product as the validator left it and whether it can
 * be bought; the cart flags tell whether the cart already holds the same ticket, at all or for the
 * product's start.
 */
@Serializable
data class ValidationResult(
    val product: Product,
    val isPurchasable: Boolean,
    val isInShoppingCart: Boolean = false,
    val isInShoppingCartDuringValidity: Boolean = false
) {
    /**
     * Encoded with the same parser as GisObjects, not the jsonTicketingParser used by
     * TicketEntitlement.
     */
    fun toJson(): String = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)
}
