package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * [ProductOption] for the id the tariff authority gives the stop the ticket starts at.
 */
@Serializable
data class OriginStopTariffAuthorityAssignedIdProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = null
) : ProductOption<String>() {

    /** Valid once an id is set. */
    override fun validate() = actualData != null

    companion object {
        /**
         * The default optionKey. validate accepts any set id, including an empty one.
         */
        const val key = "OriginStopTariffAuthorityAssignedId"
    }
}
