/*
 * Builds, on demand, the log text for a failed favour-paymethod post, embedding the error's string
 * form.
 */
package net.belteria.personalization.repository

import net.belteria.common.error.BelteriaError

internal class DefaultCustomerRepositoryPostCustomerFavourPaymethodClosure3(
    private val error: BelteriaError
) : () -> String {
    override fun invoke(): String = "Error ($error) while posting customer favour paymethod."
}
