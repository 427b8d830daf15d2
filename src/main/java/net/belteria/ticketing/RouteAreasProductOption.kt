/*
 * Holds a serializable product option whose value is a list of relation areas, defaulting its
 * option key to the companion key; validation fails only when no actual data is set and the option
 * is required.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationArea

@Serializable
data class RouteAreasProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: List<RelationArea>? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: List<RelationArea>? = null,
) : ProductOption<List<RelationArea>>() {

    companion object {
        const val key = "RouteAreas"
    }
    /**
     * An empty list counts as set, so it always passes.
     */
    override fun validate(): Boolean {
        return when (actualData) {
            null -> isOptional
            else -> true
        }
    }
}
