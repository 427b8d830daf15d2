/*
 * Describes a POST call to the Payment/Agreement endpoint. The PostRequest base takes from this
 * class the payload, the Payload serializer and the PaymentAgreement response serializer.
 */
package net.belteria.personalization.http.requests.payment

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import net.belteria.common.http.base.PostRequest
import net.belteria.personalization.data.PaymentAgreement

/**
 * A null payload becomes an empty Payload, so pairingKey is null in that case.
 */
class PaymentAgreementRequest(payload: Payload?) :
    PostRequest<PaymentAgreementRequest.Payload, PaymentAgreement>(payload ?: Payload()) {

    override val logTag: String = "PaymentAgreementRequest"
    override val endPoint: String = "Payment/Agreement"

    override fun getPayloadSerializer(): KSerializer<Payload> = Payload.serializer()

    override fun getResponseSerializer(): KSerializer<PaymentAgreement> = PaymentAgreement.serializer()

    @Serializable
    data class Payload(
        @SerialName("PairingKey") val pairingKey: String? = null
    )
}
