/*
 * Sends a POST that confirms a payment update for one payment provider and turns the reply into a
 * PaymentUpdateConfirmResponse. The constructor fixes the payload and the endpoint, and the base
 * PostRequest uses the two serializer getters to encode the Payload and decode the Response.
 */
package net.belteria.personalization.http.requests.payment

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.PostRequest
import net.belteria.personalization.data.PaymentUpdateConfirmResponse

/**
 * A null payload becomes Payload() with client and subjectId both null, so the base never receives
 * a null body.
 */
class UserPaymentUpdateConfirmRequest(paymentProvider: String, payload: Payload?) : PostRequest<UserPaymentUpdateConfirmRequest.Payload, UserPaymentUpdateConfirmRequest.Response>(payload ?: Payload()) {

    @Serializable
    data class Payload(
            @SerialName("client") val client: String? = null,
            @SerialName("SubjectId") val subjectId: String? = null
    )

    @Serializable
    data class Response(
            @SerialName("UnknownPaymentProvider") val unknownPaymentProvider: Boolean,
            @SerialName("SubjectId") val subjectId: String?,
            @SerialName("Success") val success: Boolean
    ) : net.belteria.common.http.base.Request.Response {
        /**
         * Starts null and can be set only from inside Response.
         */
        override var error: net.belteria.common.http.base.ResponseError? = null
            private set

        fun getPaymentUpdateConfirmResponse(): PaymentUpdateConfirmResponse {
            return PaymentUpdateConfirmResponse(unknownPaymentProvider, subjectId, success)
        }
    }


    override val logTag: String = "UserPaymentUpdateConfirmRequest"

    /**
     * The provider is inserted as given, so "card" yields "Payment/card/ConfirmUpdate".
     */
    override val endPoint: String = "Payment/$paymentProvider/ConfirmUpdate"

    override fun getPayloadSerializer(): KSerializer<Payload> = Payload.serializer()

    override fun getResponseSerializer(): KSerializer<Response> = Response.serializer()
}
