/*
 * Defines the network calls for a customer account: fetching payment information, choosing a
 * favoured payment method, deactivating the customer and confirming marketing consent. Every call
 * takes the caller's access token plus MainRequestParameters and returns a pair of an optional
 * result and an optional BelteriaError, so callers read the outcome from that pair. Subclasses
 * build their requests under the shared baseEndpoint below.
 */
package net.belteria.personalization.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.AllPaymentInfoResult
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.FavourPaymethodResult
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.data.customer.marketing.response.MarketingResult

abstract class CustomerNetworkProvider {

    /**
     * Relative path that subclasses pass as the endpoint of every customer request; the host is
     * supplied separately on each call through MainRequestParameters.
     */
    val baseEndpoint = "TicketShop/Customer"

    /**
     * This is the only read call here and needs no data object, unlike the three posts below.
     */
    abstract suspend fun getCustomerPaymentInfos( accessToken: String, mainRequestParameters: MainRequestParameters):
            Pair<AllPaymentInfoResult?, BelteriaError?>

    abstract suspend fun postCustomerFavourPaymethod(accessToken: String, favourPaymethodData:FavourPaymethodData,
                                                     mainRequestParameters: MainRequestParameters):
            Pair<FavourPaymethodResult?, BelteriaError?>


    abstract suspend fun postCustomerDeactivate( accessToken: String, deactivateData:DeactivationData,
                                                 mainRequestParameters: MainRequestParameters):
            Pair<DeactivationResult?, BelteriaError?>

    abstract suspend fun postCustomerConfirmMarketing( accessToken: String, marketingData:MarketingData,
                                                       mainRequestParameters: MainRequestParameters):
            Pair<MarketingResult?, BelteriaError?>
}
