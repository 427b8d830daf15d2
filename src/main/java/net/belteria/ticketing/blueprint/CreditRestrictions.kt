/*
 * Serializes a list of strings under "Fields", which decodes to an empty list when the key is
 * absent.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreditRestrictions (
    @SerialName("Fields")
    var fields: List<String> = emptyList()
) {
    /**
     * Compile-time path constants, each a prefix and a field name joined by a slash.
     */
    companion object {
        const val EfaId = "Ticket/Key"
        const val TicketClass = "Ticket/TicketClass"
        const val AreaNumber = "TicketDetail/AreaNumber"
        const val ProductId = "TicketDetail/ProductId"
        const val PriceLevel = "Ticket/PriceLevel"
    }
}
