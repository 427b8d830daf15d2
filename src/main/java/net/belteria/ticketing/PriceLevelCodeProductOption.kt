package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class PriceLevelCodeProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = null
) : ProductOption<String>() {
    override fun validate(): Boolean {
        // Passes once actualData holds any string, even an empty one; initialData and isOptional
        // play no part in this check.
        return actualData != null
    }

    companion object {
        /**
         * Also serves as the constructor's default optionKey.
         */
        const val key = "PriceLevelCode"
    }
}
