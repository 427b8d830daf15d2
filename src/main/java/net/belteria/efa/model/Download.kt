package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * A file offered for a location, such as a stop's surrounding map; -1 marks an unknown size.
 * Every field has a default, so one incomplete entry does not fail the location.
 */
@Serializable
data class Download(
    val name: String? = null,
    val type: String? = null,
    val url: String? = null,
    val size: Int = -1
)
