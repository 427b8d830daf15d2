package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationArea

@Serializable
data class RelationIdTariffAreaProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = subType,
    override val initialData: List<RelationArea>? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: List<RelationArea>? = null,
) : ProductOption<List<RelationArea>>() {

    var availableOriginDataList = listOf<RelationArea>()
    var availableDestinationDataList = listOf<RelationArea>()
    /**
     * Switches validate() between origin-only and origin-plus-destination rules.
     */
    var isDestinationEnabled = false

    override fun validate(): Boolean {

        //no data is not allowed
        if(actualData?.isEmpty() ?: true) return false

        //only the origin may not be empty
        if(isDestinationEnabled.not()){
            // Only index 0, the origin, is checked here; any extra entries are ignored while the
            // destination is disabled.
            return actualData?.get(0)?.id.isNullOrEmpty().not()
        }

        //for destination = true, origin and destination have to be present, no empty entries allowed
        if(actualData?.get(0)?.id.isNullOrEmpty()) return false
        // Needs at least two entries: with one element, size minus one is 0, which is below 1 and
        // fails. A null list gives 0 and also fails, though the empty check above already catches
        // that case.
        if(actualData?.size?.minus(1) ?: 0 < 1) return false
        return actualData?.get(1)?.id.isNullOrEmpty().not()
    }

    /**
     * Default option key and subtype used by the constructor parameters.
     */
    companion object {
        const val key = "RelationId"
        const val subType = "TariffArea"
    }
}
