/*
 * Serializable product option that carries a ticket detail, with the companion constants supplying
 * the default key and subtype, and valid only once that detail has a relation id.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketDetail

@Serializable
data class RelationIdTicketProductProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = subType,
    override val initialData: TicketDetail? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: TicketDetail? = null,
    var parameters: Map<String, String>? = null,
) : ProductOption<TicketDetail>() {

    var selectedEfaId: String = ""

    var availableDataList: List<TicketDetail> = emptyList()

    /**
     * Passes only when actualData is set and its first relation key has a non-empty id.
     */
    override fun validate(): Boolean {
        if (actualData == null) {
            return false
        }

        // Only the first relation key is checked. A null or empty list yields null here.
        val relationId = actualData?.relationKeys?.firstOrNull()?.id
        return !(relationId == null || relationId.isEmpty())
    }

    /**
     * These constants are the constructor defaults, so an option built without arguments reports
     * key RelationId and subtype TicketProduct.
     */
    companion object {
        const val key = "RelationId"
        const val subType = "TicketProduct"
    }
}
