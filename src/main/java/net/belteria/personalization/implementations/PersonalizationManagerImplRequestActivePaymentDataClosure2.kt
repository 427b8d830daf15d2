/*
 * Singleton () -> Any whose fixed string reports that requestUserPaymentData was triggered.
 */
package net.belteria.personalization.implementations

internal object PersonalizationManagerImplRequestActivePaymentDataClosure2 : () -> Any {
    override fun invoke(): Any {
        return "requestUserPaymentData method triggered"
    }
}
