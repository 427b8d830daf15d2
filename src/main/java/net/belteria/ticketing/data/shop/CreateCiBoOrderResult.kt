/*
 * Holds an order id and a redirect URL, both nullable, and converts them to and from JSON through
 * the shared jsonTicketingParser.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class CreateCiBoOrderResult(
    val orderId: String?,
    val redirectUrl: String?,
) {

    fun toJson(): String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Decode failures return null rather than throwing.
         */
        fun fromJson(str: String): CreateCiBoOrderResult? {
            return runCatching { jsonTicketingParser.decodeFromString(serializer(), str) }.getOrNull()
        }
    }
}
