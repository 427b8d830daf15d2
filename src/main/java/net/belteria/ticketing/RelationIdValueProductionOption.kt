/*
 * Represents a serializable product option whose value is a RelationArea, defaulting its key and
 * subtype to the companion constants. The chosen area is accepted only if its id matches one in a
 * separately assigned list.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationArea

@Serializable
internal data class RelationIdValueProductionOption(
    override val optionKey: String = RelationIdValueProductionOption.key,
    override val optionSubType: String = RelationIdValueProductionOption.subType,
    override val initialData: RelationArea? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: RelationArea? = null,
) : ProductOption<RelationArea>() {

    companion object {
        const val key = "RelationId"
        const val subType = "Value"
    }

    /**
     * Starts empty, so validate fails for any choice until this list is assigned.
     */
    var availableDataList: List<RelationArea> = emptyList()

    // Valid only when the chosen area's id is among the available areas.
    override fun validate(): Boolean {
        // Only ids are compared, so an area object differing in other fields still passes if its
        // id is listed.
        return when {
            actualData == null -> false
            else -> availableDataList.map(RelationArea::id).contains(actualData!!.id)
        }
    }
}
