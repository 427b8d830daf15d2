package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketStop

/**
 * [ProductOption] for the stop a ticket ends at (blueprint key "DestinationStop").
 */
@Serializable
data class EndStopProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: TicketStop? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: TicketStop? = null
) : ProductOption<TicketStop>() {

    /** Valid once a stop with an id is set. */
    override fun validate() = !actualData?.id.isNullOrEmpty()

    companion object {
        // The default optionKey. Lookups by key find this option only under this string, so
        // changing it changes what they match.
        const val key = "EndStop"
    }
}
