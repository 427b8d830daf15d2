/*
 * Builds a GET that lists the lines a channel is subscribed to, decoding the JSON reply into a
 * list of NotificationLine.
 */
package net.belteria.push.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.GetHttpRequest
import net.belteria.push.data.NotificationLine

internal class GetSubscribedLinesRequest(channel: String) : GetHttpRequest<List<NotificationLine>>() {
    /**
     * SubscribeLineRequest POSTs to this same path.
     */
    override val path: String = "/Subscription/$channel/Service"
    override val logTag: String = "GetSubscribedLinesRequest"
    override val responseSerializer: KSerializer<List<NotificationLine>> = ListSerializer(NotificationLine.serializer())
    /**
     * The base run receives baseUrl plus path and a null second argument; auth is passed through
     * and may be null.
     */
    suspend fun run(baseUrl: String, auth: BelteriaAuth?): BelteriaHttpResult<List<NotificationLine>> =
        run(baseUrl + path, null, auth)
}
