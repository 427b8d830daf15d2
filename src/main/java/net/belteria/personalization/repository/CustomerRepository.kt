/*
 * Declares a suspend contract for four customer-account operations: one read of payment info and
 * three posts for the favourite pay method, marketing consent and deactivation. Each call takes
 * the caller's token plus shared MainRequestParameters, and must run from a coroutine or another
 * suspend function.
 */
package net.belteria.personalization.repository

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.AllPaymentInfoResult
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.FavourPaymethodResult
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.data.customer.marketing.response.MarketingResult
import net.belteria.personalization.provider.network.DefaultCustomerNetworkProvider

/**
 * Repository for customer account calls; each method pairs a nullable result with a nullable
 * BelteriaError, so callers must check both sides of the Pair rather than rely on exceptions.
 */
interface CustomerRepository {
    /**
     * Declared on the interface, so code holding any CustomerRepository can reach this provider
     * directly.
     */
    val customerNetworkProvider: DefaultCustomerNetworkProvider

    /**
     * The only call with no request body; the token and shared parameters alone select the data.
     */
    suspend fun getCustomerPaymentInfos(token: String, mainRequestParameters: MainRequestParameters): Pair<AllPaymentInfoResult?, BelteriaError?>
    /**
     * Each post call takes its payload between the token and the shared parameters, and returns a
     * result type specific to that operation.
     */
    suspend fun postCustomerFavourPaymethod(token: String, favourPaymethodData: FavourPaymethodData, mainRequestParameters: MainRequestParameters): Pair<FavourPaymethodResult?, BelteriaError?>
    suspend fun postCustomerConfirmMarketing(token: String, marketingData: MarketingData, mainRequestParameters: MainRequestParameters): Pair<MarketingResult?, BelteriaError?>
    suspend fun postCustomerDeactivate(token: String, deactivationData: DeactivationData, mainRequestParameters: MainRequestParameters): Pair<DeactivationResult?, BelteriaError?>
}
