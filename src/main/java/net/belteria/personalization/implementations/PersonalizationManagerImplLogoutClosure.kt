/*
 * Singleton () -> Any that returns a fixed string saying logout succeeded, on every call.
 */
package net.belteria.personalization.implementations

internal object PersonalizationManagerImplLogoutClosure : () -> Any {
    override fun invoke(): Any {
        return "Logout succeeded!"
    }
}
