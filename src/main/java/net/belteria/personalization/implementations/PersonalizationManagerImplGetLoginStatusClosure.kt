/*
 * Singleton () -> Any that returns a fixed string saying the login status check has started.
 */
package net.belteria.personalization.implementations

internal object PersonalizationManagerImplGetLoginStatusClosure : () -> Any {
    override fun invoke(): Any {
        return "Started checking Login Status"
    }
}
