/*
 * Serializable category shape whose JSON keys are capitalized; Name and Description are decoded
 * into string maps through DescriptionSerializer, tariffs default to empty strings and Sort
 * defaults to -1.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductCategoryBlueprint(
    @SerialName("Tariff")
    var tariff: String? = "",
    @SerialName("TariffDisplay")
    var tariffDisplay: String? = "",
    @SerialName("Description")
    @Serializable(with = DescriptionSerializer::class)
    var description: Map<String, String> = emptyMap(),
    @SerialName("Name")
    @Serializable(with = DescriptionSerializer::class)
    var name: Map<String, String> = emptyMap(),
    @SerialName("Sort")
    var sort: Int = -1
)
