/*
 * Describes a child product as a kotlinx.serialization data class that maps capitalized JSON keys
 * onto the properties it overrides from ProductBlueprint, plus its own parking, passenger, price,
 * person and credit fields. Both description fields go through DescriptionSerializer into string
 * maps, and the custom option sections stay as raw JsonObject.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Keys missing from the JSON take the defaults below: empty strings, empty lists, null or false.
 * PriceLevel entries may themselves be null.
 */
@Serializable
data class ChildProductBlueprint(
    @SerialName("EfaId")
    override var efaId: String? = "",
    @SerialName("Description")
    @Serializable(with = DescriptionSerializer::class)
    override var description: Map<String, String>? = null,
    @SerialName("Name")
    override var name: String? = "",
    @SerialName("ShortDescription")
    @Serializable(with = DescriptionSerializer::class)
    override var shortDescription: Map<String, String>? = null,
    @SerialName("ParkingPlace")
    var parkingPlace: List<String>? = emptyList(),
    @SerialName("PassengerType")
    var passengerType: List<String>? = emptyList(),
    @SerialName("PriceLevel")
    var priceLevels: List<String?>? = emptyList(),
    @SerialName("Price")
    var price: Double? = null,
    @SerialName("PriceLevelDisplay")
    var priceLevelDisplay: String? = null,
    @SerialName("Persons")
    var persons: List<Int>? = emptyList(),
    @SerialName("CustomOptionsRequired")
    var customOptionsRequiredBlueprint: JsonObject? = null,
    @SerialName("CustomOptionsOptional")
    var customOptionsOptionalBlueprint: JsonObject? = null,
    @SerialName("CreditRestrictions")
    val creditRestrictions: CreditRestrictions? = null,
    @SerialName("JpOnly")
    override val jpOnly: Boolean = false
) : ProductBlueprint()
