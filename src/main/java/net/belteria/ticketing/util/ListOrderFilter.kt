/*
 * Filters order lists against a ListOrdersV2Request payload. An order is kept when the CiBo bit is
 * set in the ticket filter mask and its product type is "CiBo", or when any of its tickets passes
 * the ticket test. That test needs a matching ticket type, then the payload's from/to bounds, then
 * at least one time filter relative to now. An empty ticket or time filter list rejects every
 * ticket.
 */
package net.belteria.ticketing.util

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.OrderResultTicket
import net.belteria.ticketing.data.shop.TicketType
import net.belteria.ticketing.http.shop.ListOrdersV2Request
import net.belteria.ticketing.http.shop.TicketFilter
import net.belteria.ticketing.http.shop.TimeFilter

fun ListOrdersV2Request.Payload.filter(orders: List<OrderResult>, now: DateTime = DateTime()) =
        orders.filter { filter(this, it, now) }

private fun filter(payload: ListOrdersV2Request.Payload, order: OrderResult, now: DateTime): Boolean {
    if (TicketFilter.CiBo.isInMask(payload.ticketFilterMask) && order.productType == "CiBo")
        return true
    return order.tickets.any { filter(payload, it, now) }
}

private fun filter(payload: ListOrdersV2Request.Payload, ticket: OrderResultTicket, now: DateTime): Boolean {
    val matchesFilter = payload.ticketFilterValues.any {
        val ticketType = ticket.ticketType

        return@any when (it) {
            TicketFilter.Abo -> ticketType == TicketType.AboTicket || ticketType == TicketType.AboCanceled
            TicketFilter.Classic -> ticketType == TicketType.Ticket || ticketType == TicketType.AboTicket || ticketType == TicketType.AboCanceled
            TicketFilter.CiBo -> ticketType == TicketType.CiBo || ticketType == TicketType.NewTrip || ticketType == TicketType.Refund
            TicketFilter.Quota -> isCreditTicket(ticket)
        }
    }
    if (matchesFilter == false) return false


    val validFrom = ISO8601Formatter.parse(ticket.validFrom ?: "")
    val validTo = ISO8601Formatter.parse(ticket.validTo ?: "")

    // filter by date range filter
    val from = payload.from
    val to = payload.to

    if (from != null && (validFrom == null || validFrom < from))
        return false
    if (to != null && (validTo == null || validTo > to))
        return false

    // filter by valid period
    val matchesRange = payload.timeFilterValues.any { timeFilter ->
        return@any when (timeFilter) {
            TimeFilter.Future -> (validFrom?.let { start -> start > now } ?: false) || hasCredits(ticket)
            TimeFilter.Historic -> !(
                    (isCreditTicket(ticket) && !hasUsedAllCredits(ticket))
                            || validTo?.let { end -> end >= now } ?: true)
            // Elvis binds tighter than &&, so each null date counts as false on its own.
            TimeFilter.Active -> (validFrom?.let { start -> start < now } ?: false
                    && validTo?.let { end -> now < end } ?: false)
                    || hasCredits(ticket)
        }
    }

    return matchesRange
}

private fun isCreditTicket(ticket: OrderResultTicket) = (ticket.allowedQuota ?: 0) > 0
private fun hasCredits(ticket: OrderResultTicket) = (ticket.allowedQuota ?: 0) > (ticket.usedQuota ?: 0)
private fun hasUsedAllCredits(ticket: OrderResultTicket): Boolean { val allowed = ticket.allowedQuota ?: 0 ; val used = ticket.usedQuota ?: 0 ; return allowed > 0 && allowed == used }
