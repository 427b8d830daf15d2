/*
 * Describes a POST to the Shop/QRCode endpoint that sends one ID and reads back a QR code string
 * or an error, giving the base request its payload and response serializers.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.jsonTicketingParser

class QRCodeRequest(payload: Payload) : PostRequest<QRCodeRequest.Payload, QRCodeRequest.Response>(payload) {
    override val endPoint: String = "Shop/QRCode"
    override val logTag: String = "QRCodeRequest"

    /**
     * Joins endpoint and payload ID, so ID 42 gives "Shop/QRCode-42", and a null payload gives
     * "Shop/QRCode-null".
     */
    val key: String
        get() = "${endPoint}-${payload?.id}"

    @Serializable
    data class Payload(
        @SerialName("ID") val id: Long
    )

    @Serializable
    data class Response(
        @SerialName("QrCode") val qrCode: String? = "",
        @SerialName("Error") override val error: ResponseError?
    ) : Request.Response {

        fun toJson(): String = jsonTicketingParser.encodeToString(this)

        companion object {
            // Returns null on any parse failure rather than throwing.
            fun fromJson(str: String): Response? = try {
                jsonTicketingParser.decodeFromString<Response>(str)
            } catch (e: Throwable) {
                null
            }
        }

    }

    override fun getPayloadSerializer(): KSerializer<Payload> = Payload.serializer()
    override fun getResponseSerializer(): KSerializer<Response> = Response.serializer()
}
