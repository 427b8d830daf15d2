package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable

/** The kind of a bought ticket; the app receives its ordinal. */
@Serializable
enum class TicketType { Ticket, AboTicket, AboCanceled, CiBo, NewTrip, Refund }
