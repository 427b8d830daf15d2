/*
 * Describes a GET call whose JSON reply decodes into a list of ProductInstance records, giving the
 * base GetRequest its reply serializer and log tag, and no payload serializer.
 */
package net.belteria.ticketing.http.efa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.ProductInstance

class ProductInstanceRequest: GetRequest<ProductInstanceRequest.Response>() {

    @Serializable
    data class Response(
        val instances: List<ProductInstance>? = null
    ): Request.Response {
        override var error: ResponseError? = null
    }

    override val endPoint: String
        get() = ""

    override val logTag: String
        get() = "ProductInstanceRequest"

    override fun getResponseSerializer(): KSerializer<Response> {
        return Response.serializer()
    }

    /**
     * Returns null, as this request has no payload type to encode.
     */
    override fun getPayloadSerializer(): KSerializer<*>? {
        return null
    }
}
