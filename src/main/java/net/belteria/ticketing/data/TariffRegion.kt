package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/**
 * One tariff region of the EFA's tariff scope lookup.
 *
 * @property id the region's id
 * @property net the net the region was asked for, as the caller spelled it
 */
@Serializable
data class TariffRegion(
    val id: String? = null,
    var net: String = ""
)
