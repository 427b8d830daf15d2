/*
 * Serializable product option holding a String value; by default its optionKey is the companion
 * constant, and it validates only once actualData is set.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class TargetZoneNameProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = null
) : ProductOption<String>() {

    /**
     * Only non-null actualData counts, so an option marked optional, or one with initialData but
     * no actualData, still fails validation.
     */
    protected override fun validate(): Boolean {
        return actualData != null
    }

    companion object {
        const val key = "TargetZoneName"
    }
}
