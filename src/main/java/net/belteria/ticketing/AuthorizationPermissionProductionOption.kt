/*
 * Serializable product option holding a TicketEntitlement, keyed by default with the companion
 * constant and valid only once an actual entitlement is set.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.personalization.TicketEntitlement

@Serializable
data class AuthorizationPermissionProductionOption(override val optionKey: String = key, override val optionSubType: String = "", override val initialData: TicketEntitlement? = null, override val isFixed: Boolean = false, override val isVisible: Boolean = true, override val isOptional: Boolean = false, override var actualData: TicketEntitlement? = null): ProductOption<TicketEntitlement>() {

    override fun validate(): Boolean {
        // Only actualData is checked, so an option with just initialData still fails validation
        // until actualData is assigned.
        return actualData != null
    }

    companion object {
        const val key: String = "AuthorizationPermission"
    }
}
