package net.belteria.personalization.http.requests.customer

import kotlinx.serialization.KSerializer

import net.belteria.common.http.base.GetRequest
import net.belteria.personalization.data.AllPaymentInfoResult

/**
 * GET request for the customer's address and the payment infos of each of his providers.
 */
class GetCustomerPaymentInfosRequest(baseEndpoint: String) : GetRequest<AllPaymentInfoResult>() {

    /**
     * baseEndpoint is given without a trailing slash: baseEndpoint "A" gives "A/PaymentInfos".
     */
    override val endPoint: String = "$baseEndpoint/PaymentInfos"

    override val logTag: String = "GetCustomerPaymentInfosRequest"

    override fun getResponseSerializer(): KSerializer<AllPaymentInfoResult> = AllPaymentInfoResult.serializer()
}
