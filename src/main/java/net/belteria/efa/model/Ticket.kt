/*
 * Holds one fare offer as an immutable, serializable value, with prices and tax as floats.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field: absent text
 * becomes null, absent prices 0.0 and absent integers -1.
 */
@Serializable
data class Ticket(
    val id: String? = null,
    val name: String? = null,
    val comment: String? = null,
    val currency: String? = null,
    val priceLevel: String? = null,
    val priceBrutto: Float = 0.0f,
    val priceNetto: Float = 0.0f,
    val taxPercent: Float = 0.0f,
    val fromLeg: Int = -1,
    val toLeg: Int = -1,
    val net: String? = null,
    val person: String? = null,
    val travellerClass: String? = null,
    val timeValidity: String? = null,
    val validMinutes: Int = -1,
    val isShortHaul: String? = null,
    val returnsAllowed: String? = null,
    val validForOneOperatorOnly: String? = null,
    val numberOfChanges: Int = -1,
    val nameValidityArea: String? = null
) {
    /**
     * Replaces the generated data-class string with only id, name and priceBrutto, leaving out the
     * other seventeen fields.
     */
    override fun toString(): String {
        return "Ticket(id=$id, name=$name, priceBrutto=$priceBrutto)"
    }
}
