/*
 * Serializable id and name read from JSON keys "Id" and "Name", both defaulting to empty.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Suppress("MemberVisibilityCanBePrivate")
data class RouteArea(
    @SerialName("Id") val id: String? = "",
    @SerialName("Name") val name: String? = "",
)
