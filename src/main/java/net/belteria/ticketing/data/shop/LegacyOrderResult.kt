/*
 * Holds one ticket purchase as a serializable record and converts it to and from JSON through the
 * shared jsonTicketingParser, so encoding and decoding use the same settings.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

/**
 * Each field maps to a PascalCase JSON key; a key left out of the input takes its default, which
 * is empty text or 0.0, except the validity dates and birth date, which default to null.
 */
@Serializable
data class LegacyOrderResult(
    @SerialName("PurchaseId")
    val purchaseId: String? = "",
    @SerialName("TicketId")
    val ticketId: String? = "",
    @SerialName("Ticket")
    val ticket: String? = "",
    @SerialName("QrCode")
    val qrCode: String? = "",
    @SerialName("ValidFrom")
    val validFrom: String? = null,
    @SerialName("ValidTo")
    val validTo: String? = null,
    @SerialName("Origin")
    val origin: String? = "",
    @SerialName("PriceLevel")
    val priceLevel: String? = "",
    @SerialName("AreaNumber")
    val areaNumber: String? = "",
    @SerialName("Price")
    val price: Double? = 0.0,
    @SerialName("VatRate")
    val vatRate: Double? = 0.0,
    @SerialName("Dob")
    val dateOfBirth: String? = null,
    @SerialName("Holder")
    val holder: String? = "",
    @SerialName("Gender")
    val gender: String? = "",
) {
    fun toJson(): String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Any Throwable raised while decoding, such as malformed JSON, is caught, so callers get
         * null instead of an exception.
         */
        fun fromJson(str: String): LegacyOrderResult? {
            return try {
                return jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
