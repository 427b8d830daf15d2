/*
 * Holds one string, serialized under "Preisstufe" and empty when the key is missing.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigurableOptionsBlueprint (
    @SerialName("Preisstufe")
    var priceLevel: String = ""
)
