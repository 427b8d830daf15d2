package net.belteria.ticketing.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.blueprint.ParentProductBlueprint

/**
 * GET of the direct product list, a JSON object whose "Products" holds the parent blueprints; run
 * with the full URL.
 */
class DirectProductListRequest : GetRequest<DirectProductListRequest.Response>() {

    @Serializable
    data class Response(
        @SerialName("Products")
        val products: List<ParentProductBlueprint>
    ) : Request.Response {
        /**
         * This has a default and is declared outside the constructor, so a decoded response
         * without an error keeps null.
         */
        override var error: ResponseError? = null
            private set
    }

    override val endPoint: String = ""

    override val logTag: String = "DirectProductListRequest"

    override fun getResponseSerializer(): KSerializer<Response>  = Response.serializer()

    /**
     * This is a GET request with no body, so no payload serializer is needed.
     */
    override fun getPayloadSerializer(): KSerializer<Any>? = null
}
