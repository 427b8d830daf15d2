package net.belteria.personalization.repository

import net.belteria.personalization.data.MainRequestParameters

/**
 * Message supplier for the trace log of the favour-paymethod post; like the other calls' traces it
 * leaves the token out, so no credential reaches the log.
 */
internal class DefaultCustomerRepositoryPostCustomerFavourPaymethodClosure2(
    private val mainRequestParameters: MainRequestParameters
) : () -> String {
    override fun invoke(): String =
        "Post customer favour paymethod with parameters: $mainRequestParameters"
}
