/*
 * Singleton () -> Any whose fixed string reports that getUserStatus was triggered.
 */
package net.belteria.personalization.implementations

internal object PersonalizationManagerImplRequestUserStatusClosure2 : () -> Any {
    override fun invoke(): Any {
        return "getUserStatus method triggered"
    }
}
