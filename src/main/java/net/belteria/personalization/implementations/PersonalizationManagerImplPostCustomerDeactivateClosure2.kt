/*
 * Singleton () -> Any that returns a fixed string reporting that postCustomerDeactivate was
 * triggered.
 */
package net.belteria.personalization.implementations

internal object PersonalizationManagerImplPostCustomerDeactivateClosure2 : () -> Any {
    override fun invoke(): Any {
        return "postCustomerDeactivate method triggered"
    }
}
