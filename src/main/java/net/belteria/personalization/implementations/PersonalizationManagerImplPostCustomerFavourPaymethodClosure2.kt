/*
 * Singleton () -> Any that returns a fixed string reporting that postCustomerFavourPaymethod was
 * triggered.
 */
package net.belteria.personalization.implementations

internal object PersonalizationManagerImplPostCustomerFavourPaymethodClosure2 : () -> Any {
    override fun invoke(): Any {
        return "postCustomerFavourPaymethod method triggered"
    }
}
