/*
 * Posts the customer's marketing consents to a path below the base endpoint the caller gives. The
 * PostRequest base encodes the MarketingData body and decodes the reply with the two serializers
 * below.
 */
package net.belteria.personalization.http.requests.customer

import kotlinx.serialization.KSerializer

import net.belteria.common.http.base.PostRequest
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.data.customer.marketing.response.MarketingResult

/**
 * POST request that sends the customer's marketing consents and decodes the reply as
 * MarketingResult.
 */
class PostCustomerMarketingRequest(
    baseEndpoint: String,
    dto: MarketingData
) : PostRequest<MarketingData, MarketingResult>(payload = dto) {

    /**
     * The path is relative and is built from the caller's base endpoint, e.g. "Customer" gives
     * "Customer/Marketing".
     */
    override val endPoint: String = "$baseEndpoint/Marketing"

    override val logTag: String = "PostCustomerMarketingRequest"

    override fun getPayloadSerializer(): KSerializer<MarketingData> = MarketingData.serializer()

    /**
     * This decodes the reply into the MarketingResult that callers receive as data.
     */
    override fun getResponseSerializer(): KSerializer<MarketingResult> = MarketingResult.serializer()
}
