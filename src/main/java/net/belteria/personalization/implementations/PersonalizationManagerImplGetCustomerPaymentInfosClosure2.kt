/*
 * Singleton () -> Any that returns a fixed string reporting that getCustomerPaymentInfos was
 * triggered.
 */
package net.belteria.personalization.implementations

internal object PersonalizationManagerImplGetCustomerPaymentInfosClosure2 : () -> Any {
    override fun invoke(): Any {
        return "getCustomerPaymentInfos method triggered"
    }
}
