package net.belteria.ticketing.data.personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

/**
 * A permit of the account server that entitles its holder to the tickets listed; the
 * authorization option of a product holds the one chosen.
 */
@Serializable
data class TicketEntitlement(
    @SerialName("ID") val id: Long,
    @SerialName("UserID") val userId: Long,
    @SerialName("Annotation") val annotation: String?,
    @SerialName("EligibleFrom") val eligibleFrom: String? = null,
    @SerialName("EligibleUntil") val eligibleUntil: String? = null,
    @SerialName("Created") val created: String? = null,
    @SerialName("Document") val document: String? = null,
    @SerialName("Ticket") val tickets: List<PersonalizationTicket> = listOf(),
    @SerialName("Approved") val approved: Boolean? = null,
    @SerialName("Usage") val usage: Int? = null,
) {
    /**
     * Uses jsonTicketingParser, unlike ValidationResult and GisObjects. ID and UserID have no
     * default, so JSON lacking either fails to decode. Ticket defaults to an empty list.
     */
    fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)
}
