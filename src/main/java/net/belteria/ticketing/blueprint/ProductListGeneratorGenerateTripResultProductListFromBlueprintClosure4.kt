/*
 * Supplies the constant debug text logged per trip-result bonus ticket entry.
 */
package net.belteria.ticketing.blueprint

internal object ProductListGeneratorGenerateTripResultProductListFromBlueprintClosure4 : () -> Any? {
    override fun invoke(): Any? {
        return "add bonus ticket"
    }
}
