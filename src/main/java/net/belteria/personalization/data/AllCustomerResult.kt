/*
 * Holds a nullable payment provider, active flag and nested CustomerResult under capitalized JSON
 * keys, converting to and from JSON through the shared jsonPersonalizationParser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
public data class AllCustomerResult(
    @SerialName("PaymentProvider")
    val paymentProvider: String?,
    @SerialName("Active")
    val active: Boolean?,
    @SerialName("CustomerResult")
    val customerResult: CustomerResult?,
) {
    public fun toJson(): String = jsonPersonalizationParser.encodeToString(this)

    public companion object {
        // Any Throwable during decoding yields null, so malformed input and other failures look
        // alike to callers.
        public fun fromJson(str: String): AllCustomerResult? =
            try {
                jsonPersonalizationParser.decodeFromString(str)
            } catch (throwable: Throwable) {
                null
            }
    }
}
