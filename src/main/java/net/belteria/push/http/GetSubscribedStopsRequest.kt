/*
 * Builds a GET that lists a channel's subscribed stops, decoding the reply as a JSON array of
 * NotificationStop.
 */
package net.belteria.push.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.GetHttpRequest
import net.belteria.push.data.NotificationStop

internal class GetSubscribedStopsRequest(channel: String) : GetHttpRequest<List<NotificationStop>>() {
    /**
     * For channel "app" the path is /Subscription/app/Stop, which run appends directly to baseUrl.
     */
    override val path: String = "/Subscription/$channel/Stop"
    override val logTag: String = "GetSubscribedStopsRequest"
    /**
     * ListSerializer can decode the reply only if it is a JSON array.
     */
    override val responseSerializer: KSerializer<List<NotificationStop>> = ListSerializer(NotificationStop.serializer())
    suspend fun run(baseUrl: String, auth: BelteriaAuth?): BelteriaHttpResult<List<NotificationStop>> =
        run(baseUrl + path, null, auth)
}
