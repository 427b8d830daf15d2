package net.belteria.personalization.repository

import net.belteria.personalization.data.MainRequestParameters

/**
 * Message supplier for the trace log of the favour-paymethod post; it embeds the token verbatim,
 * so it is built only if the logger evaluates it.
 */
internal class DefaultCustomerRepositoryPostCustomerFavourPaymethodClosure2(
    private val token: String,
    private val mainRequestParameters: MainRequestParameters
) : () -> String {
    override fun invoke(): String =
        "Post customer favour paymethod with token: $token and parameters: $mainRequestParameters"
}
