package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable

/**
 * A ticket of the user as the app lists it: bought ([PurchasedMyTicket]), a credit of rides
 * ([CreditMyTicket]) or kept from elsewhere ([ExternalMyTicket]). The repository fills [barcode]
 * and the descriptions after loading.
 */
@Serializable
sealed class MyTicket {
    abstract val ticketName: String
    abstract val ticketId: String
    abstract val orderTicketId: String
    abstract val orderId: String
    abstract val bookingDate: String
    abstract val validFrom: String
    abstract val validTo: String
    abstract val priceLevel: String
    abstract val ticketClass: String
    abstract var price: Double
    /**
     * Mutable because the repository fills it after loading, as it does description and
     * rawDescriptionMap.
     */
    abstract var barcode: String
    abstract val productType: String
    abstract val orderTicketDetailId: String
    abstract val tariff: String
    abstract val productNumber: String
    abstract val canceled: Boolean
    abstract val refunded: Boolean
    abstract val ticketType: String
    /**
     * The AboSubType ordinal as the app receives it; 0 is Unknown, the only value.
     */
    abstract val aboSubType: Int
    abstract val authorizationNumber: String
    /**
     * The single text shown, while rawDescriptionMap keeps the texts per language.
     */
    abstract var description: String
    abstract var rawDescriptionMap: Map<String, String>?

    abstract fun toJson(): String
}
