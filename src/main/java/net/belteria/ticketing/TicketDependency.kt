/*
 * Serializable value holding an efaId and a name; because both have defaults,
 * kotlinx.serialization treats each as optional when decoding.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class TicketDependency(
    val efaId: String = "",
    val name: String = "",
)
