package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * When a message was created and last changed, when it is shown ([availability]) and the periods
 * it is about ([validity]). Dates are ISO 8601 strings as sent.
 */
@Serializable
data class Timestamps(
    val creation: String? = null,
    val lastModification: String? = null,
    val availability: TimePeriod? = null,
    val validity: List<TimePeriod> = emptyList()
)
