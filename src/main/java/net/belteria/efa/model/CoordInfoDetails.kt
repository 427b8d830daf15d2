package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * Details of a place found by a coordinate request (e.g. a car park or sharing station); every
 * field is optional.
 */
@Serializable
data class CoordInfoDetails(
    val id: String? = null,
    val name: String? = null,
    val type: String? = null,
    val url: String? = null
)
