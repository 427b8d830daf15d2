/*
 * Holds a purchased ticket as a serializable data class that converts to and from JSON through the
 * shared ticketing parser. It also reports whether the ticket is future, active or historic by
 * comparing its validity dates with the current time. The ticket fields inherited from MyTicket
 * are overridden here so that the serializer includes them.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.jsonTicketingParser

/**
 * Every property has a default, so kotlinx.serialization treats each one as optional and a JSON
 * object without some fields still decodes.
 */
@Serializable
data class PurchasedMyTicket(
    var origin: String = "",
    var originName: String = "",
    var areaNumber: String = "",
    var areaName: String = "",
    var zoneName: String = "",
    var zoneId: String = "",
    var targetZoneName: String = "",
    var targetZoneId: String = "",
    var ticketHolderFullName: String = "",
    var ticketHolderDateOfBirth: String = "",
    var ticketHolderGender: String = "",
    var vatRate: Double = 0.0,
    val tariffAreas: List<String> = emptyList(),
    val routeAreas: List<RelationArea> = emptyList(),
    val eavCode: String = "",
    val ciBoId: Long = -1,
    val tracking: OrderResultTracking? = null,
    val usedQuota: Int = -1,
    override val ticketName: String = "",
    override val ticketId: String = "",
    override val orderTicketId: String = "",
    override val orderId: String = "",
    override val bookingDate: String = "",
    override val validFrom: String = "",
    override val validTo: String = "",
    override val priceLevel: String = "",
    override val ticketClass: String = "",
    override var price: Double = 0.0,
    override var barcode: String = "",
    override val productType: String = "",
    override val orderTicketDetailId: String = "",
    override val tariff: String = "",
    override val productNumber: String = "",
    override val canceled: Boolean = false,
    override val refunded: Boolean = false,
    override val ticketType: String = "",
    override val aboSubType: Int = 0,
    override val authorizationNumber: String = "",
    override var description: String = "",
    override var rawDescriptionMap: Map<String, String>? = null
) : MyTicket() {

    override fun toJson(): String {
        // The output format, such as whether defaults are written, follows the configuration of
        // jsonTicketingParser.
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    companion object {
        fun fromJson(str: String): PurchasedMyTicket? {
            return try {
                // Any Throwable from decoding, whether malformed JSON or a type mismatch, is
                // caught and turned into a null result.
                jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }


    fun getValidityState(): MyTicketValidityState {
        // The current time is read on each call, so the same ticket can change state between
        // calls.
        val now = DateTime()
        // A date that ISO8601Formatter cannot parse, such as the empty-string default, passes
        // neither test, so such a ticket is HISTORIC.
        val start = ISO8601Formatter.parse(validFrom)
        val end = ISO8601Formatter.parse(validTo)

        // A parsed start after now gives FUTURE whatever the end is, so a validFrom of tomorrow is
        // always FUTURE.
        return if (start != null && start > now) {
            MyTicketValidityState.FUTURE
        } else if (start != null && start < now && end != null && end > now) {
            MyTicketValidityState.ACTIVE
        } else {
            MyTicketValidityState.HISTORIC
        }
    }

}
