package net.belteria.ticketing.http.personalization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonDeleteHttpRequest

/**
 * DELETE of the account's ticket with the given ID, without body; any 2xx answer means it is gone.
 */
class DeletePersonalizationTicketRequest(ticketId: String) : JsonDeleteHttpRequest<String?>(null) {
    /**
     * The ID goes in raw between the parentheses, neither quoted nor escaped.
     */
    override val path: String = "/OData/Ticket($ticketId)"
    override val logTag: String = "DeletePersonalizationTicketRequest"
    override val payloadSerializer: KSerializer<String?> = String.serializer().nullable
    override val responseSerializer: KSerializer<Unit>? = null

    /**
     * trimEnd keeps a single slash, so a base ending in "/" gives ".../OData/Ticket(7)" and not
     * "//OData".
     */
    suspend fun run(baseUrl: String, auth: BelteriaAuth?): BelteriaHttpResult<Unit> = run(baseUrl.trimEnd('/') + path, null, auth)
}
