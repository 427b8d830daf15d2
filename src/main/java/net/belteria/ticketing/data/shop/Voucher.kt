/*
 * Holds one voucher record whose properties map to capitalised JSON keys, and converts it to and
 * from a JSON string through the shared jsonTicketingParser.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

/**
 * Class representing an TICKETING entity.
 */
@Serializable
data class Voucher(

    @SerialName("TotalPrice")
    val totalPrice: Double? = 0.0,
    @SerialName("UsedPrice")
    val usedPrice: Double? = 0.0,
    @SerialName("Redeemed")
    val redeemed: Boolean = true,
    @SerialName("VatRate")
    val vatRate: Double? = 0.0,
    @SerialName("DiscountRate")
    val discountRate: Double? = 0.0,

    @SerialName("ValidFrom")
    val validFrom: String? = "",
    @SerialName("ValidUntil")
    val validUntil: String? = "",
    @SerialName("Usage")
    val usage: Int? = 0,
    @SerialName("ClientID")
    val clientId: String? = "",
    @SerialName("VoucherType")
    val voucherType: Int? = 0,
    @SerialName("VoucherNumber")
    val voucherNumber: String = ""
) {
    /**
     * Encodes with the generated serializer, so output keys are the SerialName values such as
     * "TotalPrice", not the property names.
     */
    fun toJson(): String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Any Throwable raised while decoding, such as one from malformed JSON, becomes a null
         * result, so callers must check for null instead of catching.
         */
        fun fromJson(str: String) = try {
            jsonTicketingParser.decodeFromString(serializer(), str)
        } catch (e: Throwable) {
            null
        }
    }
}
