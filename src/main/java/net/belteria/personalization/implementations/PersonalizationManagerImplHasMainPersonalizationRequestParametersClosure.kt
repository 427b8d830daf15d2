/*
 * Singleton () -> Any that returns a fixed string saying no main personalization request
 * parameters were found.
 */
package net.belteria.personalization.implementations

internal object PersonalizationManagerImplHasMainPersonalizationRequestParametersClosure : () -> Any {
    override fun invoke(): Any {
        return "No main personalization request parameters found!"
    }
}
