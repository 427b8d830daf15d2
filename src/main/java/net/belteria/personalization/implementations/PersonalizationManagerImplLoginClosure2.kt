/*
 * Singleton () -> Any that returns a fixed string saying login failed because main token
 * parameters are missing.
 */
package net.belteria.personalization.implementations

internal object PersonalizationManagerImplLoginClosure2 : () -> Any {
    override fun invoke(): Any {
        return "Login failed: No main token request parameters set!"
    }
}
