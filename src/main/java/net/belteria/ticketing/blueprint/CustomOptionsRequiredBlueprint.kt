/*
 * Declares a serializable record of an optional validity window plus origin, relation, product and
 * price fields.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * validFrom and validUntil keep their property names as keys and use ISO8601DateTimeSerializer;
 * the other fields map to capitalised keys. Defaults let a missing key decode to null, an empty
 * string or 0.0.
 */
@Serializable
data class CustomOptionsRequiredBlueprint(
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val validFrom : DateTime ?= null,

        @Serializable(with = ISO8601DateTimeSerializer::class)
        val validUntil : DateTime ?= null,

        @SerialName("OriginStop")
        var originStop : String = "",

        @SerialName("OriginZoneId")
        var originZoneId: String = "",

        @SerialName("OriginZoneName")
        var originZoneName: String = "",

        @SerialName("OriginStopId")
        var originStopId: String = "",

        @SerialName("RelationId")
        var relationId: String = "",

        @SerialName("ProductNumber")
        var productNumber: String = "",

        @SerialName("PriceLevel")
        var priceLevel: String = "",

        @SerialName("Price")
        var price : Double = 0.0
)
