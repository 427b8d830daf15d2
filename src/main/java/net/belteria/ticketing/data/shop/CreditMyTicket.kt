/*
 * Holds a ticket record with quota counters and a list of purchased tickets, plus the fields it
 * overrides from MyTicket, and converts itself to and from JSON through the shared
 * jsonTicketingParser.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.ticketing.jsonTicketingParser

/**
 * Every property has a default, so JSON that lacks a key still decodes, and the quota counters
 * then read -1.
 */
@Serializable
data class CreditMyTicket(
    val allowedQuota : Int = -1,
    val usedQuota : Int = -1,
    var purchasedMyTickets : List<PurchasedMyTicket> = emptyList(),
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
) : MyTicket(){

    override fun toJson(): String {
        // The static type of this selects the CreditMyTicket serializer, so all fields declared
        // here are written.
        return jsonTicketingParser.encodeToString(this)
    }

    companion object{
        fun fromJson(str: String): CreditMyTicket? {
            // Any Throwable during decoding, such as malformed JSON or a mismatched value type, is
            // caught, and the method returns null instead of throwing, so callers must handle
            // null.
            return try {
                return jsonTicketingParser.decodeFromString(str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
