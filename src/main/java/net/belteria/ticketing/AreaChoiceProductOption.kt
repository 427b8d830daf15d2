/*
 * Holds an area-choice product option with string data; every property has a default, so
 * serialized input may leave any of them out.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class AreaChoiceProductOption(
    override val optionKey: String = "AreaChoice",
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = null
): ProductOption<String>() {
    /**
     * Only null fails, so an empty string still counts as valid.
     */
    override fun validate(): Boolean {
        return actualData != null
    }
    companion object {
        const val key = "AreaChoice"
    }
}
