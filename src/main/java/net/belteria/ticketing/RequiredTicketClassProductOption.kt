package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * [ProductOption] for the class of a ticket this product needs beside it; the order takes its value.
 */
@Serializable
data class RequiredTicketClassProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: PriceLevel? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: PriceLevel? = null
) : ProductOption<PriceLevel>() {

    /** Valid once a class is chosen. */
    override fun validate() = actualData != null

    companion object {
        /**
         * The default optionKey. Any chosen class passes; it is not matched against a list.
         */
        const val key = "RequiredTicketClass"
    }
}
