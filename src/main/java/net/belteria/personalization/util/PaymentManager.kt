/*
 * Wraps the payment endpoints of the personalization server. Every call runs its request against
 * the configured base URL with the caller's access token. It then splits the result into data and
 * error. requestActivePaymentData chains two calls: it lists the providers first, then fetches
 * payment data only for the first active one. It stops with a personalization error when there is
 * nothing to fetch. No state is kept between calls.
 */
package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PaymentAgreement
import net.belteria.personalization.data.PaymentData
import net.belteria.personalization.data.PaymentUpdateConfirmResponse
import net.belteria.personalization.data.PaymentUpdateResponse
import net.belteria.personalization.data.PersonalizationError
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.data.UserPaymentProvider
import net.belteria.personalization.http.requests.payment.PairingKey
import net.belteria.personalization.http.requests.payment.PairingKeysRequest
import net.belteria.personalization.http.requests.payment.PaymentAgreementRequest
import net.belteria.personalization.http.requests.payment.PaymentDataRequest
import net.belteria.personalization.http.requests.payment.UserPaymentProviderRequest
import net.belteria.personalization.http.requests.payment.UserPaymentUpdateConfirmRequest
import net.belteria.personalization.http.requests.payment.UserPaymentUpdateRequest

/**
 * The payment calls of the personalization server. Each returns the server's answer or the error
 * of the request (null on success), never throws.
 */
class PaymentManager {

    /**
     * Returns the providers set up for the user, or the request's error.
     */
    suspend fun requestUserPaymentProvider(
        accessToken: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<List<UserPaymentProvider>?, BelteriaError?> {
        val result = UserPaymentProviderRequest().run(baseUrl = mainRequestParameters.baseUrl, accessToken = accessToken)
        // The OData wrapper is dropped. An empty reply gives an empty list, and a failed request
        // gives null.
        return Pair(result.data?.providers, result.error())
    }

    /**
     * The payment data at the user's active provider, with its name filled in. Without providers
     * the error is NoPaymentProviderAvailable, without an active one NoActivePaymentProviderAvailable.
     */
    suspend fun requestActivePaymentData(
        accessToken: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<PaymentData?, BelteriaError?> {
        // A failure while listing providers is passed through unchanged, and no payment data is
        // requested.
        val (providers, error) = requestUserPaymentProvider(accessToken, mainRequestParameters)
        if (error != null) return Pair(null, error)
        // A null list and an empty list both give NoPaymentProviderAvailable.
        if (providers.isNullOrEmpty()) {
            return Pair(null, PersonalizationError(PersonalizationErrorCodes.NoPaymentProviderAvailable.code, "No payment provider available!"))
        }
        // The first active provider in server order wins. For example, with A inactive, B active
        // and C active, B is used.
        val active = providers.firstOrNull { it.active }
            ?: return Pair(null, PersonalizationError(PersonalizationErrorCodes.NoActivePaymentProviderAvailable.code, "No active payment provider available!"))
        // The provider's name is put into the PaymentDataRequest path.
        val result = PaymentDataRequest(active.paymentProvider.name).run(baseUrl = mainRequestParameters.baseUrl, accessToken = accessToken)
        // The name from the provider list overwrites what the reply carried; nothing is set when
        // the reply has no data.
        result.data?.providerName = active.paymentProvider.name
        // If this second request fails, its error is returned with null data.
        return Pair(result.data, result.error())
    }

    /**
     * Starts a payment update at the named provider and unwraps the update response from the
     * reply.
     */
    suspend fun requestUserPaymentUpdate(
        providerName: String,
        accessToken: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<PaymentUpdateResponse?, BelteriaError?> {
        val result = UserPaymentUpdateRequest(providerName).run(baseUrl = mainRequestParameters.baseUrl, accessToken = accessToken)
        // Null data, as on a failed request, stays null rather than being unwrapped.
        return Pair(result.data?.paymentUpdateResponse, result.error())
    }

    /** Confirms the update at the provider for the user with this id, for the configured client. */
    suspend fun requestUserPaymentUpdateConfirm(
        userId: String,
        providerName: String,
        accessToken: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<PaymentUpdateConfirmResponse?, BelteriaError?> {
        // The body pairs the configured client with the user id as subject.
        val request = UserPaymentUpdateConfirmRequest(
            providerName,
            UserPaymentUpdateConfirmRequest.Payload(client = mainRequestParameters.client, subjectId = userId)
        )
        val result = request.run(baseUrl = mainRequestParameters.baseUrl, accessToken = accessToken)
        // The raw reply is converted by its own method; null data stays null.
        return Pair(result.data?.getPaymentUpdateConfirmResponse(), result.error())
    }

    /**
     * Fetches the payment agreement for a pairing and returns the reply as is.
     */
    suspend fun requestPaymentAgreement(
        pairingId: String,
        accessToken: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<PaymentAgreement?, BelteriaError?> {
        // The pairing id is sent in the body's pairingKey field.
        val request = PaymentAgreementRequest(PaymentAgreementRequest.Payload(pairingKey = pairingId))
        val result = request.run(baseUrl = mainRequestParameters.baseUrl, accessToken = accessToken)
        return Pair(result.data, result.error())
    }

    /**
     * Returns the user's pairing keys, one for each paired provider, or the request's error.
     */
    suspend fun requestPairingKeys(
        accessToken: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<List<PairingKey>?, BelteriaError?> {
        val result = PairingKeysRequest().run(baseUrl = mainRequestParameters.baseUrl, accessToken = accessToken)
        // The OData wrapper is dropped. A reply without "value" gives an empty list, and a failed
        // request gives null.
        return Pair(result.data?.keys, result.error())
    }
}
