/*
 * Holds a serializable product option whose value is a ProductInstance, keyed RelationId with
 * subtype ProductInstance. Validation passes only when the chosen instance's id is among
 * availableDataList, so fill that list first.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.ProductInstance

@Serializable
data class RelationIdProductInstanceProductionOption(
    override val optionKey: String = "RelationId",
    override val optionSubType: String = "ProductInstance",
    override val initialData: ProductInstance? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: ProductInstance? = null,
    var priceLevel: String=""
) : ProductOption<ProductInstance>() {
    /**
     * These constants match the constructor defaults for optionKey and optionSubType.
     */
    companion object {
        const val key = "RelationId"
        const val subType = "ProductInstance"
    }

    /**
     * Starts empty, so validate fails until the list is filled.
     */
    var availableDataList : List<ProductInstance> = listOf()

    override fun validate(): Boolean {
        if(actualData == null)
            return false
        // Matches by id alone, so an instance with the same id but different other fields still
        // passes.
        return availableDataList.map { it.id }.contains(actualData!!.id)
    }

}
