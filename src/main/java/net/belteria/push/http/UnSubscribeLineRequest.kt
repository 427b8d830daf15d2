package net.belteria.push.http

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonDeleteHttpRequest

class UnSubscribeLineRequest(channel: String, payload: List<Long>) :
    JsonDeleteHttpRequest<List<Long>>(payload) {
    /**
     * A var, unlike the other unsubscribe requests, because setPath can replace it after
     * construction.
     */
    private var path = "/Subscription/$channel/Service"

    override fun getPath(): String {
        return path
    }

    /**
     * Replaces the whole path including the channel segment, so the caller must pass a complete
     * path starting with a slash.
     */
    fun setPath(path: String) {
        this.path = path
    }

    override fun getLogTag(): String {
        return "UnsubscribeLineRequest"
    }

    override fun getPayloadSerializer() = ListSerializer(Long.serializer())
    /**
     * No response body is deserialized, hence the star-projected result type of run.
     */
    override fun getResponseSerializer() = null

    suspend fun run(baseUrl: String, auth: BelteriaAuth): BelteriaHttpResult<*> {
        val fullPath = "$baseUrl${getPath()}"
        return run(fullPath, null, auth)
    }
}
