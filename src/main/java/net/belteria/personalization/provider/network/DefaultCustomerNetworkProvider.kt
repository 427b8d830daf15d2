/*
 * Implements the customer network calls by turning each one into a request object and running it.
 * Every method takes the same path: build the request from the trimmed baseEndpoint (plus, for the
 * three posts, the data object as dto), run it against MainRequestParameters.baseUrl with the
 * access token, then return the response data together with result.error() as a pair. The class
 * keeps no state between calls besides its logger and the inherited path, so the methods can be
 * called in any order.
 */
package net.belteria.personalization.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.common.http.base.Request
import net.belteria.common.logger.Logging
import net.belteria.personalization.data.AllPaymentInfoResult
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.FavourPaymethodResult
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.data.customer.marketing.response.MarketingResult
import net.belteria.personalization.http.requests.customer.GetCustomerPaymentInfosRequest
import net.belteria.personalization.http.requests.customer.PostCustomerDeactivateRequest
import net.belteria.personalization.http.requests.customer.PostCustomerFavourPaymethodRequest
import net.belteria.personalization.http.requests.customer.PostCustomerMarketingRequest

class DefaultCustomerNetworkProvider: CustomerNetworkProvider() {

    private val logger = Logging.logger("DefaultPersonalizationNetworkProvider")

    override suspend fun getCustomerPaymentInfos(accessToken: String, mainRequestParameters: MainRequestParameters):
            Pair<AllPaymentInfoResult?, BelteriaError?> {
        logger.trace { "getCustomerPaymentInfos" }

        // The payment info request is built from the endpoint path alone because no body is sent;
        // run gets the host from mainRequestParameters and the caller's access token.
        val result = GetCustomerPaymentInfosRequest(baseEndpoint.trim()).run(
                                        baseUrl = mainRequestParameters.baseUrl,
                                    accessToken = accessToken)
        // The pair carries what run produced, the parsed data first and result.error() second, and
        // callers check both halves to tell success from failure.
        return Pair(result.data,result.error())
    }

    override suspend fun postCustomerFavourPaymethod(accessToken: String,
                                                     favourPaymethodData: FavourPaymethodData,
                                                     mainRequestParameters: MainRequestParameters):
            Pair<FavourPaymethodResult?, BelteriaError?> {
        logger.trace { "postCustomerFavourPaymethod" }
        // Typing the variable as Request<FavourPaymethodData, FavourPaymethodResult> fixes both
        // the body type sent and the result type expected, which is what gives result.data its
        // FavourPaymethodResult type in the returned pair.
        val request: Request<FavourPaymethodData, FavourPaymethodResult> =
            PostCustomerFavourPaymethodRequest(
                baseEndpoint = baseEndpoint.trim(), dto = favourPaymethodData)
        val result = request.run(
            baseUrl = mainRequestParameters.baseUrl,
            accessToken = accessToken)

        return Pair(result.data,result.error())
    }

    override suspend fun postCustomerDeactivate(accessToken: String, deactivateData:DeactivationData,
                                                mainRequestParameters: MainRequestParameters): Pair<DeactivationResult?, BelteriaError?> {
        // Same build, run and return sequence as the favoured payment method call, with the
        // deactivation data as the request body.
        val request: Request<DeactivationData, DeactivationResult> =
            PostCustomerDeactivateRequest(
                baseEndpoint = baseEndpoint.trim(), dto = deactivateData)
        val result = request.run(
            baseUrl = mainRequestParameters.baseUrl,
            accessToken = accessToken)

        return Pair(result.data,result.error())
    }

    override suspend fun postCustomerConfirmMarketing(accessToken: String, marketingData:MarketingData,
                                                      mainRequestParameters: MainRequestParameters): Pair<MarketingResult?, BelteriaError?> {
        // Marketing consent is posted the same way; the data object is sent as given, with no
        // checks on its contents here.
        val request: Request<MarketingData, MarketingResult> =
            PostCustomerMarketingRequest(
                baseEndpoint = baseEndpoint.trim(), dto = marketingData)
        val result = request.run(
            baseUrl = mainRequestParameters.baseUrl,
            accessToken = accessToken)

        return Pair(result.data,result.error())
    }

}
