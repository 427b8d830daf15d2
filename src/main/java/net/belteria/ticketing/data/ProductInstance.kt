package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/**
 * One instance of a product as the EFA's product instance lookup lists it (price level and
 * tariff authority as asked).
 */
@Serializable
data class ProductInstance(
    val id: String? = "",
    val name: String? = "",
    val priceLevel: String? = "",
    val tariffAuthority: String? = ""
)
