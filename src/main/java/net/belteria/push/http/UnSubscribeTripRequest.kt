package net.belteria.push.http

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonDeleteHttpRequest

class UnSubscribeTripRequest(channel: String, payload: List<Long>) :
    JsonDeleteHttpRequest<List<Long>>(payload) {

    /**
     * Same path as SubscribeTripRequest; only the DELETE method and id payload differ.
     */
    private val path = "/Subscription/$channel/Trip"

    override fun getPath() = path

    override fun getLogTag(): String {
        return "UnsubscribeTripRequest"
    }

    /**
     * The payload holds the Long ids obtained when subscribing.
     */
    override fun getPayloadSerializer() = ListSerializer(Long.serializer())
    override fun getResponseSerializer() = null

    suspend fun run(baseUrl: String, auth: BelteriaAuth): BelteriaHttpResult<*> {
        val fullPath = "$baseUrl${getPath()}"
        return run(fullPath, null, auth)
    }

}
