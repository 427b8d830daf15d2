package net.belteria.ticketing.http.personalization

import net.belteria.common.http.base.PostRequest
import net.belteria.ticketing.data.personalization.PersonalizationTicket

/**
 * POST of a ticket to keep on the user's account (a favourite or a saved external product, told
 * apart by its usage); the server answers with the stored ticket and its ID.
 */
class PostPersonalizationTicketRequest(ticket: PersonalizationTicket) :
    PostRequest<PersonalizationTicket, PersonalizationTicket>(ticket) {
    override val endPoint: String = "OData/Ticket"
    override val logTag: String = "PostPersonalizationTicketRequest"
    override fun getPayloadSerializer() = PersonalizationTicket.serializer()
    /**
     * Same type both ways: the answer is the sent ticket as stored, now carrying its ID.
     */
    override fun getResponseSerializer() = PersonalizationTicket.serializer()
}
