/*
 * Removes stop subscriptions on a channel by sending a JSON DELETE whose body is an array of Long
 * values. With responseSerializer set to null, no response type is declared, so run returns
 * BelteriaHttpResult<*>.
 */
package net.belteria.push.http

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonDeleteHttpRequest

class UnSubscribeStopRequest(channel: String, payload: List<Long>) :
    JsonDeleteHttpRequest<List<Long>>(payload) {
    override val path = "/Subscription/$channel/Stop"


    override val logTag: String = "UnsubscribeStopRequest"

    override val payloadSerializer = ListSerializer(Long.serializer())
    override val responseSerializer = null

    /**
     * baseUrl is joined directly to the path that was built at construction.
     */
    suspend fun run(baseUrl: String, auth: BelteriaAuth): BelteriaHttpResult<*> {
        val fullPath = "$baseUrl$path"
        return run(fullPath, null, auth)
    }

}
