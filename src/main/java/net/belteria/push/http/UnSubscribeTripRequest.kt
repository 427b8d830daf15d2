/*
 * Removes trip subscriptions on a channel with a JSON DELETE carrying an array of Long values, the
 * same element type that SubscribeTripRequest decodes from its reply. It uses the same path as
 * that class and differs in HTTP method.
 */
package net.belteria.push.http

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonDeleteHttpRequest

class UnSubscribeTripRequest(channel: String, payload: List<Long>) :
    JsonDeleteHttpRequest<List<Long>>(payload) {

    override val path = "/Subscription/$channel/Trip"

    override val logTag: String = "UnsubscribeTripRequest"

    override val payloadSerializer = ListSerializer(Long.serializer())
    override val responseSerializer = null

    /**
     * Joins baseUrl and path with no separator, as the other requests do.
     */
    suspend fun run(baseUrl: String, auth: BelteriaAuth): BelteriaHttpResult<*> {
        val fullPath = "$baseUrl$path"
        return run(fullPath, null, auth)
    }

}
