package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * [ProductOption] for the tariff areas a ticket covers beyond its own (the EFA's scope areas);
 * the order sends them as its purchase ticket detail.
 *
 * @property isSorted whether the areas are to be shown in the order given
 */
@Serializable
data class ExtraTariffAreasProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: List<String>? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: List<String>? = null,
    val isSorted: Boolean = false
) : ProductOption<List<String>>() {

    /** Valid once areas are set, or without them when optional. */
    override fun validate() = actualData != null || isOptional

    companion object {
        /**
         * The default optionKey. validate treats only null as unset, so an empty list of areas
         * passes.
         */
        const val key = "ExtraTariffAreas"
    }
}
