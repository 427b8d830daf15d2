package net.belteria.ticketing.provider.offline

import kotlinx.serialization.builtins.ListSerializer
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.data.shop.MyTicket

/** The user's tickets as last loaded, kept in the app's storage so they can be shown offline. */
class MyTicketOfflineProvider {

    private val stored = StoredJson("my_tickets.json", ListSerializer(MyTicket.serializer()))

    @Synchronized
    fun getMyTicketsList(): List<MyTicket> = stored.read() ?: emptyList()

    /** Adds the tickets; one stored before with the same order ticket and detail is replaced. */
    @Synchronized
    fun addNewTickets(myTickets: List<MyTicket>) {
        val keys = myTickets.map { it.orderTicketId to it.orderTicketDetailId }.toSet()
        // Old copies go first and the new ones are appended last; duplicates within myTickets are
        // all kept.
        stored.write(getMyTicketsList().filter { (it.orderTicketId to it.orderTicketDetailId) !in keys } + myTickets)
    }

    /** Drops the tickets whose end of validity has passed; those without one stay. */
    @Synchronized
    fun clearInvalidTickets() {
        val now = DateTime()
        // A validTo that fails to parse keeps the ticket, and so does one equal to now.
        stored.write(getMyTicketsList().filter { ticket -> ticket.validTo.takeIf { it.isNotEmpty() }?.let { ISO8601Formatter.parse(it) }?.let { it >= now } ?: true })
    }

    @Synchronized
    fun clearTickets() = stored.write(null)
}
