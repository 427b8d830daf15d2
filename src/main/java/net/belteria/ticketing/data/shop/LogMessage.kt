/*
 * Collects one text entry per shop processing step, such as payment or ticket generation, and adds
 * a total time. Each entry is serialized under a PascalCase key.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to an empty string, so decoding JSON that lacks any of these keys still
 * succeeds. Explicit nulls are also accepted.
 */
@Serializable
data class LogMessage(
    @SerialName("GetDBData")
    val getDBData: String? = "",
    @SerialName("CustomerInfoByPaymentProvider")
    val customerInfoByPaymentProvider: String? = "",
    @SerialName("JourneyTicketGeneration")
    val journeyTicketGeneration: String? = "",
    @SerialName("TicketGeneration")
    val ticketGeneration: String? = "",
    @SerialName("VoucherStatus")
    val voucherStatus: String? = "",
    @SerialName("Payment")
    val payment: String? = "",
    @SerialName("SaveDataInDB")
    val saveDataInDB: String? = "",
    @SerialName("TotalTime")
    val totalTime: String? = ""
)
