/*
 * Builds a JSON POST that subscribes a channel to one or more lines, sending a list of Payload
 * objects and decoding a list of Long from the reply. Payload is the wire form of a line: its
 * fields go out under the capitalised keys Key, Name and Times, and it can be built straight from
 * a NotificationLine.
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
import net.belteria.push.data.NotificationLine
import net.belteria.push.data.TimeFilter

internal class SubscribeLineRequest(channel: String, payload: List<Payload>) :
    JsonPostHttpRequest<List<SubscribeLineRequest.Payload>, List<Long>>(payload) {
    override val path: String = "/Subscription/$channel/Service"
    override val logTag: String = "SubscribeLineRequest"
    override val payloadSerializer: KSerializer<List<Payload>> = ListSerializer(Payload.serializer())
    /**
     * The reply is read as a JSON array of numbers.
     */
    override val responseSerializer: KSerializer<List<Long>> = ListSerializer(Long.serializer())
    suspend fun run(baseUrl: String, auth: BelteriaAuth?): BelteriaHttpResult<List<Long>> = run(baseUrl + path, null, auth)

    @Serializable
    data class Payload(
        @SerialName("Key") val key: String,
        @SerialName("Name") val name: String,
        @SerialName("Times") val times: List<TimeFilter>
    ) {
        // Turns a NotificationLine into a Payload field for field.
        constructor(notificationLine: NotificationLine) : this(notificationLine.key, notificationLine.name,
            notificationLine.times)
    }
}
