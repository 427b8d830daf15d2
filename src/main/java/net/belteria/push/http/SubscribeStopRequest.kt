/*
 * Stops subscriptions on one channel by sending a JSON POST whose body is a list of Payload
 * entries and whose reply is decoded as a list of longs. The constructor fixes the channel and
 * payloads, and run only adds the base URL and auth.
 */
package net.belteria.push.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonPostHttpRequest
import net.belteria.push.data.NotificationStop
import net.belteria.push.data.TimeFilter

class SubscribeStopRequest
constructor(channel: String, payload: List<Payload>) : JsonPostHttpRequest<List<SubscribeStopRequest.Payload>, List<Long>>(payload) {
    // The channel is inserted as given, so "news" yields "/Subscription/news/Stop".
    override val path = "/Subscription/$channel/Stop"
    override val logTag = "SubscribeStopRequest"

    // Each payload becomes a JSON object with the keys Key, Name and Times.
    override val payloadSerializer: KSerializer<List<Payload>> = ListSerializer(Payload.serializer())
    override val responseSerializer: KSerializer<List<Long>> = ListSerializer(Long.serializer())

    suspend fun run(baseUrl: String, auth: BelteriaAuth?): BelteriaHttpResult<List<Long>> =
            run(baseUrl + path, null, auth)

    @Serializable
    data class Payload(
        @SerialName("Key")
        val key: String?,
        @SerialName("Name")
        val name: String?,
        @SerialName("Times")
        val times: List<TimeFilter>
    ) {
        // Copies the key, name and times of a NotificationStop field for field.
        constructor(notificationStop: NotificationStop) : this(notificationStop.key, notificationStop.name, notificationStop.times)
    }
}
