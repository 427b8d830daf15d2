package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * [ProductOption] for the price level of a ticket, chosen from [availablePriceLevels]; the
 * children of a product carry the levels they are sold at.
 */
@Serializable
data class PriceLevelProductionOption(
    var availablePriceLevels: List<PriceLevel>,
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: PriceLevel? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: PriceLevel? = null
) : ProductOption<PriceLevel>() {

    /** Valid once a level is chosen that is one of [availablePriceLevels] (by value), or any if none are listed. */
    override fun validate(): Boolean {
        // Without a chosen level the option is invalid, even when isOptional.
        val chosen = actualData ?: return false
        // Levels match by value only, so a level differing in other fields still passes. An empty
        // list accepts any level.
        return availablePriceLevels.isEmpty() || availablePriceLevels.any { it.value == chosen.value }
    }

    companion object {
        const val key = "PriceLevel"
    }
}
