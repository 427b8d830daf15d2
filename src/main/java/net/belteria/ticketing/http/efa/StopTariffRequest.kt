/*
 * Describes a GET call whose JSON reply decodes into a list of StopTariff records, giving the base
 * GetRequest its reply serializer and log tag, and a null payload serializer.
 */
package net.belteria.ticketing.http.efa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.StopTariff

class StopTariffRequest: GetRequest<StopTariffRequest.Response>() {

    @Serializable
    data class Response(
        @SerialName("tariffs")
        val stopTariffs: List<StopTariff>? = null
    ): Request.Response {
        override var error: ResponseError? = null
    }

    override val endPoint: String
        get() = ""

    override val logTag: String
        get() = "StopTariffRequest"

    override fun getResponseSerializer(): KSerializer<Response> {
        return Response.serializer()
    }

    /**
     * Null here means the request carries no encoded payload.
     */
    override fun getPayloadSerializer(): KSerializer<*>? {
        return null
    }
}
