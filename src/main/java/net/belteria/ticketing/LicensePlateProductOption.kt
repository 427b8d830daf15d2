/*
 * Describes a serializable license-plate product option, keyed by default to the companion
 * constant, whose string value counts as valid once it is set.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class LicensePlateProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override val initialData: String? = null
) : ProductOption<String>() {

    override var actualData: String? = null

    override fun validate(): Boolean {
        // Checks only that a value is present: an empty string passes, and initialData is never
        // consulted.
        return actualData != null
    }

    companion object {
        const val key = "LicensePlate"
    }
}
