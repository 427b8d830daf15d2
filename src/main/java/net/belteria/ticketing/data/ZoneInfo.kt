/*
 * Holds zone and tariff details for a ticket, serialized with kotlinx.serialization; missing keys
 * decode to the empty or false defaults.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * priceLevel and tariffAuthority are read and written under the keys "pricelevel" and "authority",
 * not under their property names.
 */
@Serializable
data class ZoneInfo(
    val zones: List<String>? = listOf(),
    val tariffArea: String? = "",
    @SerialName("pricelevel")
    val priceLevel: String? = "",
    val areaNumber: String? = "",
    val intersectionArea: Boolean? = false,
    @SerialName("authority")
    val tariffAuthority: String? = "",
)
