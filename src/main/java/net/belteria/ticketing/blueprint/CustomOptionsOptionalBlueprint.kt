/*
 * Carries one string serialized under "TicketHolder", left empty when the key is missing.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomOptionsOptionalBlueprint (
    @SerialName("TicketHolder")
    var ticketHolder: String = ""
)
