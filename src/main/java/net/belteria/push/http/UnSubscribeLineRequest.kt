package net.belteria.push.http

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonDeleteHttpRequest

class UnSubscribeLineRequest(channel: String, payload: List<Long>) :
    JsonDeleteHttpRequest<List<Long>>(payload) {
    /**
     * A var, unlike the other unsubscribe requests, because the path property can be replaced
     * after construction.
     *
     * A new value replaces the whole path including the channel segment, so the caller must pass a
     * complete path starting with a slash.
     */
    override var path = "/Subscription/$channel/Service"

    override val logTag: String = "UnsubscribeLineRequest"

    override val payloadSerializer = ListSerializer(Long.serializer())
    /**
     * No response body is deserialized, hence the star-projected result type of run.
     */
    override val responseSerializer = null

    suspend fun run(baseUrl: String, auth: BelteriaAuth): BelteriaHttpResult<*> {
        val fullPath = "$baseUrl$path"
        return run(fullPath, null, auth)
    }
}
