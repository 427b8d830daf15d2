package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * One connection of a trip answer: its legs in travel order and, when the EFA priced it, its fare.
 * Every field has a default, so a journey missing any key still decodes.
 */
@Serializable
data class Journey(
    val rating: Int = 0,
    val isAdditional: Boolean = false,
    val interchanges: Int = 0,
    val legs: List<Leg> = emptyList(),
    val fare: Fare? = null
)
