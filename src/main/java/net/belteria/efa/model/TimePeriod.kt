package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * A period given by two ISO 8601 strings as sent; kept as text, so one odd date does not fail the
 * whole answer. Either end may be absent.
 */
@Serializable
data class TimePeriod(
    val from: String? = null,
    val to: String? = null
)
