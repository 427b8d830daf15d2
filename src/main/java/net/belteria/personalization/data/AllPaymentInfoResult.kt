/*
 * Pairs an optional AddressData with an optional list of AllCustomerResult entries and converts
 * the whole tree to and from JSON through jsonPersonalizationParser, the same parser
 * AllCustomerResult uses.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
public data class AllPaymentInfoResult(
    @SerialName("Address")
    val address: AddressData?,
    @SerialName("AllCustomerResults")
    val allCustomerResults: List<AllCustomerResult>?,
) {
    public fun toJson(): String = jsonPersonalizationParser.encodeToString(this)

    public companion object {
        // A failure in any nested entry discards the whole result as null.
        public fun fromJson(str: String): AllPaymentInfoResult? =
            try {
                jsonPersonalizationParser.decodeFromString(str)
            } catch (throwable: Throwable) {
                null
            }
    }
}
