/*
 * Describes one ticket from an order result as a kotlinx.serialization class, mapping the JSON's
 * capitalised keys through @SerialName onto Kotlin names, some renamed such as "Dob" to
 * dateOfBirth and "Zone" to zoneId.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; a missing key for any other field takes its default (empty
 * string or list, 0.0 price, -1 usedQuota). An explicit JSON null still decodes to null, because
 * every property except id is nullable, so callers must handle both null and the default.
 */
@Serializable
data class OrderResultTicketDetail(
    @SerialName("ID") val id: Long,
    @SerialName("Price") val price: Double? = 0.0,
    @SerialName("AreaNumber") val areaNumber: String? = "",
    @SerialName("AreaName") val areaName: String? = "",
    @SerialName("Origin") val origin: String? = "",
    @SerialName("ZoneName") val zoneName: String? = "",
    @SerialName("OriginName") val originName: String? = "",
    @SerialName("AlternativeAreaNumber") val alternativeAreaNumber: String? = "",
    @SerialName("ExtraAlternativeAreaNumber") val extraAlternativeAreaNumber: String? = "",
    @SerialName("ValidFrom") val validFrom: String? = "",
    @SerialName("ValidTo") val validTo: String? = "",
    @SerialName("QrCode") val qrCode: String? = "",
    @SerialName("ShortTrack") val shortTrack: String? = "",
    @SerialName("Dob") val dateOfBirth: String? = "",
    @SerialName("Holder") val holder: String? = "",
    @SerialName("Gender") val gender: String? = "",
    @SerialName("TariffArea") val tariffAreas: List<String>? = listOf(),
    @SerialName("RouteArea") val routeAreas: List<RouteArea>? = listOf(),
    @SerialName("UsedQuota") val usedQuota: Int? = -1,
    @SerialName("AuthorizationNumber") val authorizationNumber: String? = "",
    @SerialName("Zone") val zoneId: String? = "",
    @SerialName("TargetZoneName") val targetZoneName: String? = "",
    @SerialName("TargetZone") val targetZoneId: String? = "",
)
