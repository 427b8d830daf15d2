package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/**
 * One entry of the EFA's stop tariff lookup: the id the tariff authority gives the stop, for the
 * tariff and ticket type asked.
 */
@Serializable
data class StopTariff(
    val stopId: String? = null,
    val tariff: String? = null,
    val ticketType: String? = null
)
