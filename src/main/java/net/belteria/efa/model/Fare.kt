package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * The tickets a journey can be travelled with and the tariff zones it passes.
 */
@Serializable
data class Fare(
    val tickets: List<Ticket> = emptyList(),
    val zones: List<Zone> = emptyList()
)
