/*
 * Wraps four customer calls to the network provider (payment infos, favourite pay method,
 * deactivation and marketing confirmation) so that each returns a result-or-error pair and turns
 * any thrown Exception into a value. Every method follows the same path: trace the request
 * parameters, call the matching provider method with the token and payload, then pass on whichever
 * half of the provider's pair is set. A provider error short-circuits to (null, error), and a
 * caught Exception becomes a CommonError with code -1. The class keeps no state besides the
 * injected provider and a logger.
 */
package net.belteria.personalization.repository

import net.belteria.common.error.CommonError
import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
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
 * Implements CustomerRepository by delegating every call to the DefaultCustomerNetworkProvider
 * passed in, which is also exposed through the overridden property.
 */
class DefaultCustomerRepository(
    override val customerNetworkProvider: DefaultCustomerNetworkProvider
) : CustomerRepository {

    /**
     * All methods log through this one logger and pass the class name as the tag on each call.
     */
    private val logger: Logger = Logging.logger("PersonalizationLib")

    /**
     * The payment infos come straight from the provider and are not changed here, whether the call
     * succeeds or fails.
     */
    override suspend fun getCustomerPaymentInfos(
        token: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<AllPaymentInfoResult?, BelteriaError?> {
        logger.trace("DefaultCustomerRepository") { "Request customer payment infos with parameters: $mainRequestParameters" }
        return try {
            val providerResult =
                customerNetworkProvider.getCustomerPaymentInfos(token, mainRequestParameters)
            // The return inside let leaves the whole method, so the success trace below is skipped
            // and any first value the provider also sent is dropped.
            providerResult.second?.let {
                logger.error("DefaultCustomerRepository") { "Error ($it) while requesting customer payment infos." }
                return Pair(null, it)
            }
            logger.trace("DefaultCustomerRepository") { "CustomerPaymentInfos provider result: $providerResult" }
            // If the provider returns (null, null), the caller also gets (null, null), so a null
            // result alone does not mean a failure.
            Pair(providerResult.first, null)
        } catch (e: Exception) {
            logger.error("DefaultCustomerRepository") { e.message ?: "Unknown error while requesting payment customer payment infos." }
            // Example: an exception with the message "timeout" yields (null, CommonError(-1,
            // "timeout")), and an exception with a null message yields the text "Unknown Error".
            Pair(null, CommonError(-1, e.message ?: "Unknown Error"))
        }
    }

    /**
     * This method has the same result contract as getCustomerPaymentInfos, with the favourite pay
     * method data passed on together with the token and parameters.
     */
    override suspend fun postCustomerFavourPaymethod(
        token: String,
        favourPaymethodData: FavourPaymethodData,
        mainRequestParameters: MainRequestParameters
    ): Pair<FavourPaymethodResult?, BelteriaError?> {
        // Unlike the other methods, this one hands the logger named objects built from the
        // parameters, the provider error, the provider pair and the exception, instead of inline
        // lambdas.
        logger.trace(
            "DefaultCustomerRepository",
            DefaultCustomerRepositoryPostCustomerFavourPaymethodClosure2(mainRequestParameters)
        )
        return try {
            val providerResult = customerNetworkProvider.postCustomerFavourPaymethod(
                token,
                favourPaymethodData,
                mainRequestParameters
            )
            providerResult.second?.let {
                logger.error(
                    "DefaultCustomerRepository",
                    DefaultCustomerRepositoryPostCustomerFavourPaymethodClosure3(it)
                )
                return Pair(null, it)
            }
            logger.trace(
                "DefaultCustomerRepository",
                DefaultCustomerRepositoryPostCustomerFavourPaymethodClosure4(providerResult)
            )
            Pair(providerResult.first, null)
        } catch (e: Exception) {
            logger.error(
                "DefaultCustomerRepository",
                DefaultCustomerRepositoryPostCustomerFavourPaymethodClosure5(e)
            )
            Pair(null, CommonError(-1, e.message ?: "Unknown Error"))
        }
    }

    /**
     * The deactivation data is passed straight to the provider, and the method has the same error
     * handling as the others: a provider error gives (null, error), and a thrown Exception gives
     * code -1.
     */
    override suspend fun postCustomerDeactivate(
        token: String,
        deactivationData: DeactivationData,
        mainRequestParameters: MainRequestParameters
    ): Pair<DeactivationResult?, BelteriaError?> {
        logger.trace("DefaultCustomerRepository") { "postCustomerDeactivate with parameters: $mainRequestParameters" }
        return try {
            val providerResult = customerNetworkProvider.postCustomerDeactivate(
                token,
                deactivationData,
                mainRequestParameters
            )
            providerResult.second?.let {
                logger.error("DefaultCustomerRepository") { "Error ($it) on postCustomerDeactivate method." }
                return Pair(null, it)
            }
            logger.trace("DefaultCustomerRepository") { "customerNetworkProvider.postCustomerDeactivate result: $providerResult" }
            Pair(providerResult.first, null)
        } catch (e: Exception) {
            logger.error("DefaultCustomerRepository") { e.message ?: "Unknown error while requesting customerNetworkProvider.postCustomerDeactivate method" }
            Pair(null, CommonError(-1, e.message ?: "Unknown Error"))
        }
    }

    /**
     * The marketing confirmation follows the same steps, and its result is the provider's
     * MarketingResult, or null when any error occurs.
     */
    override suspend fun postCustomerConfirmMarketing(
        token: String,
        marketingData: MarketingData,
        mainRequestParameters: MainRequestParameters
    ): Pair<MarketingResult?, BelteriaError?> {
        logger.trace("DefaultCustomerRepository") { "postCustomerConfirmMarketing called with parameters: $mainRequestParameters" }
        return try {
            val providerResult = customerNetworkProvider.postCustomerConfirmMarketing(
                token,
                marketingData,
                mainRequestParameters
            )
            providerResult.second?.let {
                logger.error("DefaultCustomerRepository") { "Error ($it) on postCustomerConfirmMarketing method." }
                return Pair(null, it)
            }
            logger.trace("DefaultCustomerRepository") { "customerNetworkProvider.postCustomerConfirmMarketing result: $providerResult" }
            Pair(providerResult.first, null)
        } catch (e: Exception) {
            logger.error("DefaultCustomerRepository") { e.message ?: "Unknown error while requesting customerNetworkProvider.postCustomerConfirmMarketing method" }
            Pair(null, CommonError(-1, e.message ?: "Unknown Error"))
        }
    }

}
