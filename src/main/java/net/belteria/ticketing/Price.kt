/*
 * Holds a serializable total as a Double, with currency defaulting to "eur" when omitted.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class Price(
    val total: Double,
    val currency: String = "eur"
)
