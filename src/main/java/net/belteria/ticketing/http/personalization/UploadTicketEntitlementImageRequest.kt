/*
 * Uploads raw image bytes to the TicketEntitlement endpoint as multipart form data and reads back
 * the ids assigned to the upload. The constructor's byte array is handed to the base class as its
 * payload, and generateBody later copies it into a single form part named "files". The reply is
 * decoded by ResponseSerializer, which turns the whole JSON array into a Response. The payload
 * must be non-null by the time generateBody runs, or the non-null assertions throw.
 */
package net.belteria.ticketing.http.personalization

import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.utils.io.core.buildPacket
import io.ktor.utils.io.core.writeFully
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.http.base.KtorResponse
import net.belteria.common.http.base.MultipartPostRequestKtor
import net.belteria.common.http.base.PostBodyType
import net.belteria.common.http.base.ResponseError

class UploadTicketEntitlementImageRequest (payload: ByteArray):
    MultipartPostRequestKtor<ByteArray, UploadTicketEntitlementImageRequest.Response>(payload) {

    override val endPoint = "TicketEntitlement"
    override val logTag = "UploadTicketEntitlementImageRequest"
    override val bodyType = PostBodyType.Multipart

    override fun generateBody() = MultiPartFormDataContent(
        formData {
            // The declared part size is the payload's byte count, so a 2048-byte image is sent as
            // a 2048-byte "files" part.
            appendInput ("files", size = payload!!.size.toLong()) {
                buildPacket {
                    writeFully(payload!!)
                }
            }
        }
    )

    override val payloadSerializer = ByteArraySerializer()

    @Serializable(with = ResponseSerializer::class)
    data class Response(val uploadId: List<Long>) : KtorResponse {
        // The error is fixed to null and never read from the body.
        override val error: ResponseError? = null
    }

    // The response body is a bare JSON array of upload ids
    object ResponseSerializer : KSerializer<Response> {
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("TicketEntitlementResultList")

        override fun serialize(encoder: Encoder, value: Response) {
            // Only the id list is written, with no wrapping object, so the output has the same
            // shape that deserialize reads.
            ListSerializer(Long.serializer()).serialize(encoder, value.uploadId)
        }

        /**
         * For example, a body of [17, 42] decodes to Response(uploadId = [17, 42]).
         */
        override fun deserialize(decoder: Decoder) =
            Response(ListSerializer(Long.serializer()).deserialize(decoder))
    }

    override val responseSerializer = Response.serializer()
}
