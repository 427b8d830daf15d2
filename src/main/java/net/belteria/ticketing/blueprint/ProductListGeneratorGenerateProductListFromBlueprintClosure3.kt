/*
 * Supplies the constant debug text logged when direct-purchase blueprints contain TicketAdded.
 */
package net.belteria.ticketing.blueprint

internal object ProductListGeneratorGenerateProductListFromBlueprintClosure3 : () -> Any? {
    override fun invoke(): Any? {
        return "TicketAdded found"
    }
}
