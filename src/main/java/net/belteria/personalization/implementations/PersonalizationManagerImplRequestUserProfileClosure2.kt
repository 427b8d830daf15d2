/*
 * Singleton () -> Any whose fixed string reports that getUserProfile was triggered.
 */
package net.belteria.personalization.implementations

internal object PersonalizationManagerImplRequestUserProfileClosure2 : () -> Any {
    override fun invoke(): Any {
        return "getUserProfile method triggered"
    }
}
