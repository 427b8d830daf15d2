/*
 * Holds one personalization ticket in JSON form, with capitalized field names, and encodes itself
 * through the personalization parser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * Id, user id and entitlement id have no default, so decoding needs all three; name, key and
 * tariff default to empty text, while the dates stay unparsed strings.
 */
@Serializable
class PersonalizationTicket(
    @SerialName("ID")
    val id: Long,
    @SerialName("UserID")
    val userId: Long,
    @SerialName("TicketEntitlementID")
    val ticketEntitlementId: Long,
    @SerialName("Name")
    val name: String? = "",
    @SerialName("Key")
    val key: String? = "",
    @SerialName("Created")
    val created: String? = null,
    @SerialName("ValidUntil")
    val validUntil: String? = null,
    @SerialName("ValidFrom")
    val validFrom: String? = null,
    @SerialName("Tariff")
    val tariff: String? = "",
    @SerialName("Usage")
    val usage: Int? = null
) {
    fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(PersonalizationTicket.serializer(), this)
    }

    companion object
}
