package net.belteria.ticketing.data

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/** The tariff regions of a net, sent to the app to draw. */
@Serializable
data class GisObjects(val tariffRegions: List<TariffRegion> = emptyList()) {
    /**
     * A missing tariffRegions field decodes to an empty list, not an error.
     */
    fun toJson(): String = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)
}
