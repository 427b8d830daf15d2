/*
 * Holds a product option whose value is a ZoneInfo, keyed "RelationId"/"StopZone" by default,
 * together with the zones the caller may choose from. validate accepts the option only when a zone
 * has been chosen and its areaNumber is among those zones.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.data.ZoneInfo

@Serializable
data class RelationIdStopZoneProductionOption(
    override val optionKey : String = key,
    override val optionSubType : String = subType,
    override val initialData : ZoneInfo? = null,
    override val isFixed : Boolean = false,
    override val isVisible : Boolean = true,
    override val isOptional : Boolean = false,
    override var actualData : ZoneInfo? = null
) : ProductOption<ZoneInfo>() {
    var priceLevel: String = ""
    var stopId: String = ""

    /**
     * Written and read as an ISO 8601 string through the custom serializer.
     */
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var requestedTime: DateTime? = null

    var availableDataList: List<ZoneInfo> = emptyList()

    override fun validate(): Boolean {
        if(actualData == null){
            return false
        }
        // Only areaNumber is compared, so any ZoneInfo sharing that number passes; an empty list
        // always fails.
        val list = availableDataList.map { it.areaNumber }
        return list.contains(actualData!!.areaNumber)
    }

    companion object {
        const val key = "RelationId"
        const val subType = "StopZone"
    }
}
