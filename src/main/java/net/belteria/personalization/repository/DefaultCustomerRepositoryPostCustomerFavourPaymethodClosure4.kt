/*
 * Lazily turns the provider's result pair, whose payload and error may each be null, into a log
 * message string.
 */
package net.belteria.personalization.repository

import kotlin.Pair

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.FavourPaymethodResult

internal class DefaultCustomerRepositoryPostCustomerFavourPaymethodClosure4(
    private val customerFavourPaymethodResult: Pair<FavourPaymethodResult?, BelteriaError?>
) : () -> String {
    /**
     * Pair prints as "(first, second)", so a success reads like "(result, null)".
     */
    override fun invoke(): String =
        "CustomerFavourPaymethodResult provider result: $customerFavourPaymethodResult"
}
