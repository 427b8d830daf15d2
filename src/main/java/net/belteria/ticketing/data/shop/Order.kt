/*
 * Models one ticket order as a kotlinx.serialization data class, giving each camelCase property a
 * PascalCase serial name such as TicketId or Price.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Order(
  @SerialName("TicketId") val ticketId: String? = "",
  @SerialName("Ticket") val ticket: String? = "",
  @SerialName("Tariff") val tariff: String? = "",
  @SerialName("Origin") val origin: String? = "",
  @SerialName("OriginName") val originName: String? = "",
  @SerialName("AreaNumber") val areaNumber: String? = "",
  @SerialName("DateTime") val dateTime: String? = "",
  @SerialName("DateTimeUntil") val dateTimeUntil: String? = "",
  @SerialName("Price") val price: Double? = 0.0,
  @SerialName("VatRate") val vatRate: Double? = 0.0,
  @SerialName("AllowedQuota") val allowedQuota: Int? = 0,
  @SerialName("UseQuota") val useQuota: Int? = 0,
  @SerialName("CustomerContractualPartner") val customerContractualPartner: String? = "",
  @SerialName("PriceLevel") val priceLevel: String? = "",
  @SerialName("PriceLevelCode") val priceLevelCode: String? = "",
  @SerialName("TicketClass") val ticketClass: String? = "",
  @SerialName("EavCode") val eavCode: String? = "",
  // Must be present when decoding and is always encoded, despite the default.
  @Required @SerialName("TimeValidity") val timeValidity: Int? = 0,
  @SerialName("PurchaseUser") val purchaseUser: Map<String, String>? = mapOf(),
  @SerialName("ProductNumber") val productNumber: String? = "",
  @SerialName("PurchaseTicketDetail") val purchaseTicketDetail: PurchaseTicketDetail? = null,
  @SerialName("ZoneName") val zoneName: String? = "",
  @SerialName("Zone") val zone: String? = "",
  @SerialName("TargetZoneName") val targetZoneName: String? = "",
  @SerialName("TargetZone") val targetZone: String? = "",
  @SerialName("AreaChoice") val areaChoice: String? = "",
  @SerialName("ExtraPersonNum") val extraPersonNum: Int = 0,
  @SerialName("OriginStopTariffAuthorityAssignedId") val originStopTariffAuthorityAssignedId: String? = null,
  @SerialName("ParkingPlace") val parkingPlace: String? = null,
  @SerialName("NumberPlate") val licensePlate: String? = null,
  @SerialName("RequiredTicketClass") val requiredTicketClass: String? = null,
  @SerialName("RequiredTicketNumber") val requiredTicketNumber: String? = null,
)
