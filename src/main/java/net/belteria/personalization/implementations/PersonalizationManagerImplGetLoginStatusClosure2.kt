/*
 * Singleton () -> Any that returns a fixed string saying there is no login because token request
 * parameters are missing.
 */
package net.belteria.personalization.implementations

internal object PersonalizationManagerImplGetLoginStatusClosure2 : () -> Any {
    override fun invoke(): Any {
        return "Not logged in: No token request parameters set!"
    }
}
