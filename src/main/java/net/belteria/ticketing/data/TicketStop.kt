package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/**
 * A stop as the ticketing options hold it; the EFA's stop zone lookup adds the stop's
 * [zoneInfos].
 */
@Serializable
data class TicketStop(
    val id: String? = "",
    val name: String? = "",
    val placeName: String? = "",
    val zoneInfos: MutableList<ZoneInfo>? = null
)
