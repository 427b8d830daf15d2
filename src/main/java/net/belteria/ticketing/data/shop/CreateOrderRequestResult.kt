/*
 * Carries an order-creation result of tickets, a redirect URL and an optional log message,
 * round-tripped as JSON through the shared jsonTicketingParser.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class CreateOrderRequestResult(val myTickets: List<MyTicket>,
                                    val redirectUrl: String,
                                    val logMessage: LogMessage?) {

    fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)

    companion object {

        // Malformed input or a missing required field returns null instead of throwing.
        fun fromJson(str: String): CreateOrderRequestResult? = runCatching { jsonTicketingParser.decodeFromString(serializer(), str) }.getOrNull()
    }
}
