/*
 * Builds a POST request that asks the server to update the user's payment with a given provider,
 * passing a null payload to the base class and decoding the JSON reply into Response, which
 * converts to a PaymentUpdateResponse.
 */
package net.belteria.personalization.http.requests.payment

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.personalization.data.PaymentUpdateResponse

class UserPaymentUpdateRequest(provider: String) : PostRequest<UserPaymentUpdateRequest.Payload, UserPaymentUpdateRequest.Response>(
    payload = null
) {

    /**
     * The provider is placed inside the path, so provider "Card" gives "Payment/Card/Update".
     */
    override val endPoint: String = "Payment/$provider/Update"

    override fun getPayloadSerializer() =
        Payload.serializer()

    override fun getResponseSerializer(): KSerializer<UserPaymentUpdateRequest.Response> =
        UserPaymentUpdateRequest.Response.serializer()

    override val logTag: String = "UserPaymentUpdateRequest"

    @Serializable
    data class Payload(
        val notNeededSoFar: String? = null
    )

    /**
     * The JSON keys are capitalized; all four must be present, since none has a default, though
     * SubjectId may be null.
     */
    @Serializable
    data class Response(
        @SerialName("RedirectUrl") val redirectUrl: String,
        @SerialName("UnknownPaymentProvider") val unknownPaymentProvider: Boolean,
        @SerialName("SubjectId") val subjectId: String?,
        @SerialName("Success") val success: Boolean
    ) : Request.Response {

        /**
         * Starts as null and can be assigned only inside Response.
         */
        override var error: ResponseError? = null
            private set

        /**
         * Each read builds a new PaymentUpdateResponse from the four decoded fields.
         */
        val paymentUpdateResponse: PaymentUpdateResponse
            get() = PaymentUpdateResponse(
                redirectUrl, unknownPaymentProvider, subjectId, success
            )
    }
}
