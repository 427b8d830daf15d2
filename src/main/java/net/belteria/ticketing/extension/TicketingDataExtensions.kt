/*
 * Turns shop order results and personalization records into the flat list of ticket models the app
 * displays. toMyTickets walks each order ticket and skips cancellations marked "storno". A ticket
 * with a quota becomes a CreditMyTicket followed by one PurchasedMyTicket per detail; any other
 * ticket becomes a single PurchasedMyTicket. fillPurchasedTicket builds each purchased ticket by
 * preferring detail values over ticket values and applying CiBo overrides. toExternalMyTicket maps
 * a personalization ticket on its own, formatting its dates with ISO8601Formatter.
 */
package net.belteria.ticketing.extension

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.shop.AboSubType
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.OrderResultTicket
import net.belteria.ticketing.data.shop.OrderResultTicketDetail
import net.belteria.ticketing.data.shop.PurchasedMyTicket

private val logger: Logger = Logging.logger("TicketingDataExtension")

/**
 * Each order ticket maps to a list of tickets, and the lists are flattened at the end. A quota
 * ticket therefore contributes its credit entry and then its purchased details, keeping that
 * order.
 */
fun OrderResult.toMyTickets(): List<MyTicket> {
    val orderId = this.id.toString()
    val orderTickets = this.tickets.mapNotNull { orderTicket ->
        if (orderTicket.ticketId == "storno")
            null
        else if (orderTicket.allowedQuota!! > -1) {
            val details = mutableListOf<PurchasedMyTicket>()
            // The same details list is stored inside the credit and also appended after it, so
            // each detail appears twice in the result.
            orderTicket.details?.forEach { detail ->
                details.add(fillPurchasedTicket(this, orderTicket, detail))
            }
            // Here usedQuota falls back to -1, whereas price and the text fields fall back to 0.0
            // or "".
            listOf(
                CreditMyTicket(
                    allowedQuota = orderTicket.allowedQuota!!,
                    usedQuota = orderTicket.usedQuota ?: -1,
                    purchasedMyTickets = details,
                    ticketName = orderTicket.ticketName ?: "",
                    ticketId = orderTicket.ticketId ?: "",
                    orderTicketId = orderTicket.id.toString(),
                    orderId = orderId,
                    bookingDate = this.bookingDate,
                    validFrom = orderTicket.validFrom ?: "",
                    validTo = orderTicket.validTo ?: "",
                    priceLevel = orderTicket.priceLevel ?: "",
                    ticketClass = orderTicket.ticketClass ?: "",
                    price = orderTicket.price ?: 0.0,
                    productType = this.productType ?: "",
                    tariff = orderTicket.tariff ?: "",
                    productNumber = orderTicket.productNumber ?: "",
                    authorizationNumber = orderTicket.authorizationNumber ?: "",
                    refunded = orderTicket.refunded ?: false,
                    canceled = orderTicket.canceled ?: false,
                    ticketType = orderTicket.ticketType?.ordinal?.toString() ?: "",
                )
            ) + details
        } else
            listOf(
                fillPurchasedTicket(
                    this,
                    orderTicket,
                    orderTicket.details?.firstOrNull()
                )
            )
    }
    return orderTickets.flatten()
}

fun fillPurchasedTicket(
    order: OrderResult,
    ticket: OrderResultTicket,
    ticketDetail: OrderResultTicketDetail?
): PurchasedMyTicket {
    val orderId = order.id.toString()
    // When ticketDetail is null, toString runs on a null receiver and yields the text "null", not
    // an empty string.
    val detailId = ticketDetail?.id.toString()
    val areas = ticketDetail?.routeAreas?.map {
        RelationArea(
            id = it.id,
            name = it.name
        )
    } ?: listOf()
    // Validity comes from the detail, but a null or empty detail value falls back to the ticket's
    // own validFrom or validTo.
    var validFrom = ticketDetail?.validFrom
    if (validFrom.isNullOrEmpty())
        validFrom = ticket.validFrom
    var validUntil = ticketDetail?.validTo
    if (validUntil.isNullOrEmpty())
        validUntil = ticket.validTo
    // A detail whose usedQuota is above 0 is priced 0.0. Otherwise it keeps the detail price,
    // which becomes 0.0 later if that price is null.
    var price = if ((ticketDetail?.usedQuota ?: 0) > 0)
        0.0
    else
        ticketDetail?.price
    // tracking times are normalized to end with the UTC designator "Z"
    val tracking = order.tracking?.copy(
        arrival = when {
            // A time already ending in Z is kept as it is. A null time becomes "", and any other
            // time gets "Z" appended. If order.tracking is null, tracking stays null.
            order.tracking?.arrival?.endsWith("Z") == true -> order.tracking?.arrival
            order.tracking?.arrival == null -> ""
            else -> "${order.tracking?.arrival}Z"
        },
        departure = when {
            order.tracking?.departure?.endsWith("Z") == true -> order.tracking?.departure
            order.tracking?.departure == null -> ""
            else -> "${order.tracking?.departure}Z"
        }
    )
    // For CiBo orders, non-empty tracking times override the validity window. The price becomes
    // the order price minus the refund, so 12.0 with a 2.0 refund gives 10.0.
    if (order.productType == "CiBo" && tracking != null) {
        if (tracking.departure.isNullOrEmpty().not())
            validFrom = tracking.departure
        if (tracking.arrival.isNullOrEmpty().not())
            validUntil = tracking.arrival
        price = (order?.price ?: 0.0) - (order?.refund ?: 0.0)
    }
    //make sure to have filled authorizationNumber
    var authorizationNumber = ticketDetail?.authorizationNumber?.takeIf { it.isNotEmpty() } ?: ""
    // The ticket-level authorization number is used only when the detail has none.
    if (authorizationNumber.isEmpty() && ticket.authorizationNumber.isNullOrEmpty()
            .not()
    ) authorizationNumber = ticket.authorizationNumber ?: ""

    // ciBoId defaults to -1 when absent. aboSubType defaults to the ordinal of AboSubType.Unknown.
    return PurchasedMyTicket(
        routeAreas = areas,
        orderTicketId = ticket.id.toString(),
        tariffAreas = ticketDetail?.tariffAreas ?: listOf(),
        ticketId = ticket.ticketId ?: "",
        ticketName = ticket.ticketName ?: "",
        usedQuota = ticketDetail?.usedQuota ?: -1,
        orderTicketDetailId = detailId,
        orderId = orderId,
        price = price ?: 0.0,
        barcode = ticketDetail?.qrCode ?: "",
        tracking = tracking,
        bookingDate = order.bookingDate,
        validFrom = validFrom ?: "",
        validTo = validUntil ?: "",
        priceLevel = ticket.priceLevel ?: "",
        ticketClass = ticket.ticketClass ?: "",
        productType = order.productType ?: "",
        eavCode = ticket.eavCode ?: "",
        ciBoId = order.ciBoId ?: -1,
        tariff = ticket.tariff ?: "",
        origin = ticketDetail?.origin ?: "",
        originName = ticketDetail?.originName ?: "",
        areaNumber = ticketDetail?.areaNumber ?: "",
        areaName = ticketDetail?.areaName ?: "",
        zoneName = ticketDetail?.zoneName ?: "",
        zoneId = ticketDetail?.zoneId ?: "",
        targetZoneName = ticketDetail?.targetZoneName ?: "",
        targetZoneId = ticketDetail?.targetZoneId ?: "",
        ticketHolderFullName = ticketDetail?.holder ?: "",
        ticketHolderDateOfBirth = ticketDetail?.dateOfBirth ?: "",
        ticketHolderGender = ticketDetail?.gender ?: "",
        vatRate = order.vatRate ?: 0.0,
        productNumber = ticket.productNumber ?: "",
        authorizationNumber = authorizationNumber,
        refunded = ticket.refunded ?: false,
        canceled = ticket.canceled ?: false,
        ticketType = ticket.ticketType?.ordinal?.toString() ?: "",
        aboSubType = ticket.aboSubType?.ordinal ?: AboSubType.Unknown.ordinal
    )
}

/**
 * userId fills orderId because a personalization ticket has no order. Null dates become "" instead
 * of being formatted.
 */
fun PersonalizationTicket.toExternalMyTicket(): ExternalMyTicket {
    val orderId = this.userId.toString()
    return ExternalMyTicket(
        orderTicketId = this.id?.toString() ?: "",
        orderId = orderId,
        validFrom = this.validFrom?.let { ISO8601Formatter.format(it) } ?: "",
        bookingDate = this.created?.let { ISO8601Formatter.format(it) } ?: "",
        ticketId = this.key ?: "",
        ticketName = this.name ?: "",
        areaNumber = this.areaNumber ?: "",
        validTo = this.validUntil?.let { ISO8601Formatter.format(it) } ?: "",
        priceLevel = this.priceLevel ?: "",
        tariff = this.tariff ?: "",
    )
}
