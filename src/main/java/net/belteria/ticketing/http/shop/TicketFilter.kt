/*
 * Gives each ticket kind one bit, so any set of kinds fits in one Int mask and can be read back.
 */
package net.belteria.ticketing.http.shop

enum class TicketFilter(override val value: Int) : BitmaskValue {
    Quota (0x01),
    Abo (0x02),
    Classic (0x04),
    CiBo (0x08);

    /**
     * Example: mask 0x05 matches Quota and Classic only.
     */
    fun isInMask(mask: Int): Boolean = (mask and value != 0)

    companion object {
        val all: List<TicketFilter> get() = TicketFilter.values().toList()

        fun valuesInMask(mask: Int) : List<TicketFilter> {
            return TicketFilter.values().filter{ it.isInMask(mask)  }
        }
    }
}
