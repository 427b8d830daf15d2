/*
 * Serializable price level of a value string plus a short description that defaults to empty.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class PriceLevel(val value: String, val shortDescription: String = "")
