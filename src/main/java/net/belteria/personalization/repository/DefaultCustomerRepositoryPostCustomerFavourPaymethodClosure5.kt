/*
 * Supplies the exception's message, or fixed fallback text when that message is null.
 */
package net.belteria.personalization.repository

internal class DefaultCustomerRepositoryPostCustomerFavourPaymethodClosure5(
    private val e: Exception
) : () -> String {
    override fun invoke(): String =
        e.message ?: "Unknown error while requesting payment customer payment infos."
}
