/*
 * Builds a GET for a channel's subscribed trips or connections, decoding the reply as a list of
 * NotificationConnectionOrTrip.
 */
package net.belteria.push.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.GetHttpRequest
import net.belteria.push.data.NotificationConnectionOrTrip

internal class GetSubscribedTripsRequest(channel: String) : GetHttpRequest<List<NotificationConnectionOrTrip>>() {
    /**
     * This path matches the Service and Stop subscription paths except for its last segment.
     */
    override val path: String = "/Subscription/$channel/Trip"
    override val logTag: String = "GetSubscribedTripsRequest"
    /**
     * NotificationConnectionOrTrip's own serializer decodes each array element.
     */
    override val responseSerializer: KSerializer<List<NotificationConnectionOrTrip>> =
        ListSerializer(NotificationConnectionOrTrip.serializer())
    suspend fun run(baseUrl: String, auth: BelteriaAuth?): BelteriaHttpResult<List<NotificationConnectionOrTrip>> =
        run(baseUrl + path, null, auth)
}
