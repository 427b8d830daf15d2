/*
 * Holds one child product as a serializable record: its descriptive text, passenger and parking
 * data, price levels and price, ticket detail, quota counters, required and optional options, and
 * credit restrictions.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.ticketing.blueprint.CreditRestrictions
import net.belteria.ticketing.data.TicketDetail

@Serializable
data class ChildProduct(
    val efaId: String = "",
    val description: String = "",
    @Transient
    val rawDescriptionMap: Map<String, String>? = null,
    var name: String = "",
    val shortDescription: String = "",
    @Transient
    val rawShortDescriptionMap: Map<String, String>? = null,
    val parkingPlace: String? = "",
    val passengerType: String? = "",
    val priceLevels: List<String?> = listOf(),
    val priceLevelDisplay: String = "",
    var price: Price = Price(0.0),
    val ticketDetail: TicketDetail? = null,
    val areaNumber: String? = "",
    val numberOfPassenger: Int = 1,
    var useQuota: Int? = 1,
    var remainingQuota: Int = -1,
    val customRequiredOptions: List<ProductOption<*>>? = null,
    val customOptionalOptions: List<ProductOption<*>>? = null,
    val creditRestrictions: CreditRestrictions? = null,
    val jpOnly: Boolean = false
)
