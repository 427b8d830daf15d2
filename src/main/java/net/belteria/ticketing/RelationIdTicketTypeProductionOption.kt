package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationKey
import net.belteria.ticketing.data.TicketDetail

@Serializable
data class RelationIdTicketTypeProductionOption(
    override val optionKey: String = key,
    override val optionSubType: String = subType, // TicketType
    override val initialData: TicketDetail? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: TicketDetail? = null,
    val type: String = "",
) : ProductOption<TicketDetail>() {
    /**
     * Set after construction and kept out of the constructor; stays empty until assigned, and then
     * validate() always fails.
     */
    var availableDataList: List<TicketDetail> = listOf()

    // Valid when the selected ticket's first relation id is among the available tickets' first relation ids
    override fun validate(): Boolean {
        // An unset selection is invalid even when isOptional is true.
        if(actualData == null) return false
        // Compares only each ticket's first relation id. A null or empty relationKeys yields null
        // on both sides, so a selection without keys matches any available ticket without keys.
        return availableDataList.map { it.relationKeys?.firstOrNull()?.id }.toList().contains(actualData!!.relationKeys?.firstOrNull()?.id)
    }

    companion object {
        const val key = "RelationId"
        const val subType = "TicketType"
    }
}
