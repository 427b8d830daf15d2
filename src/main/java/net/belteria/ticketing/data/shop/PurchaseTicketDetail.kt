/*
 * Holds the tariff and route area lists decoded from the TariffArea and RouteArea keys.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationArea

/**
 * Absent keys decode to empty lists, and both fields can be reassigned after decoding.
 */
@Serializable
data class PurchaseTicketDetail(
    @SerialName("TariffArea")
    var tariffAreas: List<String> = emptyList(),
    @SerialName("RouteArea")
    var routeAreas: List<RelationArea> = emptyList()
)
