/*
 * Holds one ticket entitlement record for a user and turns it back into JSON through the shared
 * personalization parser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * Each property maps to a capitalized JSON key via SerialName. Every property after annotation has
 * a default, so decoding still works when those keys are absent. A missing "Ticket" key yields an
 * empty tickets list.
 */
@Suppress("MemberVisibilityCanBePrivate")
@Serializable
public class TicketEntitlement(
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
     * Encodes with the generated serializer, so key names follow the SerialName mappings.
     */
    public fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(
            serializer(), this
        )
    }
}
