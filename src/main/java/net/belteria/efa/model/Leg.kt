package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * One part of a [Journey] from [origin] to [destination] with one means of transport (or on foot);
 * duration in seconds, distance in metres. Hints are read as [Info]s.
 */
@Serializable
data class Leg(
    val duration: Int = 0,
    val distance: Int = 0,
    val isRealtimeControlled: Boolean = false,
    val origin: Location? = null,
    val destination: Location? = null,
    val transportation: Transportation? = null,
    val stopSequence: List<Location> = emptyList(),
    val infos: List<Info> = emptyList(),
    val hints: List<Info> = emptyList()
)
