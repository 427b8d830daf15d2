/*
 * Holds one personalization ticket record and converts it to and from JSON through the shared
 * jsonTicketingParser. JSON keys come from the SerialName annotations, and the three date fields
 * are read and written as ISO 8601 text.
 */
package net.belteria.ticketing.data.personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.jsonTicketingParser

/**
 * UserID is the only property without a default, so JSON that lacks it cannot be decoded.
 */
@Serializable
data class PersonalizationTicket (
    @SerialName("ID") val id: Long? = null,
    @SerialName("UserID") val userId: Long,
    @SerialName("TicketEntitlementID") val ticketEntitlementId: Long? = null,
    @SerialName("Name") val name: String? = "",
    @SerialName("Key") val key: String? = "",
    @SerialName("PriceLevel") val priceLevel: String? = "",
    @SerialName("AreaNumber") val areaNumber: String? = "",
    @SerialName("ZoneName") val zoneName : String? = "",
    @SerialName("ZoneKey") val zoneKey : String? = "",
    @SerialName("Created") @Serializable(ISO8601DateTimeSerializer::class) val created: DateTime? = null,
    @SerialName("ValidUntil") @Serializable(ISO8601DateTimeSerializer::class) val validUntil: DateTime? = null,
    @SerialName("ValidFrom") @Serializable(ISO8601DateTimeSerializer::class) val validFrom: DateTime? = null,
    @SerialName("Tariff") val tariff : String? = "",
    @SerialName("Usage") val usage : Int? = 1,
) {

    fun toJson() = jsonTicketingParser.encodeToString(serializer(), this)

    companion object {
        // Every Throwable is caught, so malformed text, a missing UserID or an unparsable date all
        // give null rather than an exception, and callers must handle null.
        fun fromJson(str: String) = try {
            jsonTicketingParser.decodeFromString(serializer(), str)
        } catch (_: Throwable) {
            null
        }
    }
}
