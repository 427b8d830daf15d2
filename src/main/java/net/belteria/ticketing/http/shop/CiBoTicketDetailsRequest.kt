/*
 * Asks the shop for one CiBo order's details: the id is sent as a JSON object under "ID", and the
 * answer is decoded into CiBoTicketDetails.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.PostRequest

/** POST of a CiBo order's id; the shop answers with its [CiBoTicketDetails]. */
class CiBoTicketDetailsRequest(payload: Payload) : PostRequest<CiBoTicketDetailsRequest.Payload, CiBoTicketDetails>(payload) {
    override val endPoint: String = "Shop/CiBoTicketDetails"
    override val logTag: String = "CiBoTicketDetailsRequest"

    /**
     * On the wire this is {"ID": "<id>"}; the id stays a string and is never parsed as a number.
     */
    @Serializable
    data class Payload(@SerialName("ID") val id: String)

    override fun getPayloadSerializer(): KSerializer<Payload> = Payload.serializer()
    override fun getResponseSerializer(): KSerializer<CiBoTicketDetails> = CiBoTicketDetails.serializer()
}
