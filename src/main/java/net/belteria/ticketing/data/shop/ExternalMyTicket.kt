/*
 * Models a bought ticket as a serializable data class whose fields all have defaults, so JSON keys
 * that are absent decode to empty strings, zero, false or null. toJson and fromJson both use the
 * shared jsonTicketingParser, so a round trip uses the same settings.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.ticketing.jsonTicketingParser

/**
 * created, areaNumber, externalTicketId and userId are the only properties that do not override
 * MyTicket members.
 */
@Serializable
data class ExternalMyTicket(
    val created: String = "",
    val areaNumber: String = "",
    val externalTicketId: String = "",
    val userId: String = "",
    override val ticketName: String = "",
    override val ticketId: String = "",
    override val orderTicketId: String = "",
    override val orderId: String = "",
    override val bookingDate: String = "",
    override val validFrom: String = "",
    override val validTo: String = "",
    override val priceLevel: String = "",
    override val ticketClass: String = "",
    override var price: Double = 0.0,
    override var barcode: String = "",
    override val productType: String = "",
    override val orderTicketDetailId: String = "",
    override val tariff: String = "",
    override val productNumber: String = "",
    override val canceled: Boolean = false,
    override val refunded: Boolean = false,
    override val ticketType: String = "",
    override val aboSubType: Int = 0,
    override val authorizationNumber: String = "",
    override var description: String = "",
    override var rawDescriptionMap: Map<String, String>? = null
) : MyTicket() {

    /**
     * The type is inferred as ExternalMyTicket, so this class's own serializer writes every field.
     */
    override fun toJson() = jsonTicketingParser.encodeToString(this)

    companion object {
        // runCatching turns any decode failure, such as malformed JSON, into null instead of an
        // exception.
        fun fromJson(str: String): ExternalMyTicket? = runCatching {
            jsonTicketingParser.decodeFromString<ExternalMyTicket>(str)
        }.getOrNull()
    }
}
