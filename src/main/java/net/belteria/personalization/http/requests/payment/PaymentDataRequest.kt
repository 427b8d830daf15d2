package net.belteria.personalization.http.requests.payment

import net.belteria.common.http.base.GetRequest
import net.belteria.personalization.data.PaymentData

/**
 * GET request for the user's payment data at the named provider.
 */
class PaymentDataRequest(providerName: String) : GetRequest<PaymentData>() {
    /**
     * The provider name goes into the path unescaped: provider "P" gives "Payment/P/PaymentData".
     */
    override val endPoint: String = "Payment/$providerName/PaymentData"
    override val logTag: String = "PaymentDataRequest"
    override fun getResponseSerializer() = PaymentData.serializer()
}
