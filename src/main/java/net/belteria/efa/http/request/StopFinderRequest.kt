/*
 * Defines a GET request whose reply is decoded into locations, server info, system messages and a
 * version string. The request hands the Response serializer to its base class and offers no
 * payload serializer, while parse decodes a raw JSON string on its own.
 */
package net.belteria.efa.http.request

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Location

class StopFinderRequest : GetRequest<StopFinderRequest.Response>() {

    override val endPoint = ""
    override val logTag = "StopFinderRequest"

    /**
     * Every field has a default, so a key missing from the JSON decodes to an empty list, null or
     * an empty string instead of failing.
     */
    @Serializable
    data class Response(
        val locations: List<Location> = emptyList(),
        val serverInfo: EFAServerInfo? = null,
        val systemMessages: List<EFASystemMessage> = emptyList(),
        val version: String = ""
    ) : Request.Response {
        /**
         * Declared in the body and @Transient, so it is not part of the serialized form.
         */
        @Transient
        override var error: ResponseError? = null
            /**
             * Only code inside Response can assign error.
             */
            private set

        companion object {
            fun parse(json: String?): Response? {
                if (json == null) return null
                // Null input returns null without decoding. A decoding exception is printed and
                // also yields null, so callers cannot tell absent input from malformed input.
                return try {
                    jsonNonstrict.decodeFromString(serializer(), json)
                } catch (e: Exception) {
                    println(e)
                    null
                }
            }
        }


    }

    override fun getResponseSerializer(): KSerializer<Response> {
        return Response.serializer()
    }

    /**
     * The payload type is Nothing, so there is no body to serialize and null is returned.
     */
    override fun getPayloadSerializer(): KSerializer<Nothing>? = null

}
