package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One ticket of a shop order. A ticket id "storno" marks a cancelled row; an [allowedQuota] above
 * -1 marks a credit of rides, of which [usedQuota] are used. Every field but the id may be absent.
 */
@Serializable
data class OrderResultTicket(
    @SerialName("ID") val id: Long,
    @SerialName("TicketId") val ticketId: String? = "",
    @SerialName("Ticket") val ticketName: String? = "",
    @SerialName("AllowedQuota") val allowedQuota: Int? = -1,
    @SerialName("UsedQuota") val usedQuota: Int? = -1,
    @SerialName("Details") val details: List<OrderResultTicketDetail>? = listOf(),
    @SerialName("ValidFrom") val validFrom: String? = "",
    @SerialName("ValidTo") val validTo: String? = "",
    @SerialName("PriceLevel") val priceLevel: String? = "",
    @SerialName("TicketClass") val ticketClass: String? = "",
    @SerialName("Price") val price: Double? = 0.0,
    @SerialName("Tariff") val tariff: String? = "",
    @SerialName("ProductNumber") val productNumber: String? = "",
    @SerialName("AuthorizationNumber") val authorizationNumber: String? = "",
    @SerialName("EavCode") val eavCode: String? = "",
    @SerialName("Refunded") val refunded: Boolean? = false,
    @SerialName("Canceled") val canceled: Boolean? = false,
    @SerialName("TicketType") val ticketType: TicketType? = null,
    @SerialName("AboSubType") val aboSubType: AboSubType? = null,
)
