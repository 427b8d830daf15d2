/*
 * Singleton () -> Any that returns a fixed string reporting that postConfirmMarketing was
 * triggered.
 */
package net.belteria.personalization.implementations

internal object PersonalizationManagerImplPostConfirmMarketingClosure2 : () -> Any {
    override fun invoke(): Any {
        return "postConfirmMarketing method triggered"
    }
}
