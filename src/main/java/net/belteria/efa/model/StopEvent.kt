package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * One departure (or arrival) of a departure monitor at [location], the platform. Times are
 * ISO 8601 strings as sent. Every field has a default, so an event missing any key still decodes.
 */
@Serializable
data class StopEvent(
    val isRealtimeControlled: Boolean = false,
    val location: Location? = null,
    val departureTimePlanned: String? = null,
    val departureTimeBaseTimetable: String? = null,
    val departureTimeEstimated: String? = null,
    val arrivalTimePlanned: String? = null,
    val arrivalTimeEstimated: String? = null,
    val transportation: Transportation? = null,
    val infos: List<Info> = emptyList(),
    val hints: List<Info> = emptyList(),
    val previousLocations: List<Location> = emptyList(),
    val onwardLocations: List<Location> = emptyList()
)
