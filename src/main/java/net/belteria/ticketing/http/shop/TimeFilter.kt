/*
 * Gives each time range one bit, so any set of ranges fits in one Int mask and can be read back.
 */
package net.belteria.ticketing.http.shop

enum class TimeFilter(override val value: Int) : BitmaskValue {
    Active (0x01),
    Historic (0x02),
    Future (0x04);

    /**
     * Example: mask 0x06 matches Historic and Future.
     */
    fun isInMask(mask: Int): Boolean = (mask and value != 0)

    companion object {
        val all: List<TimeFilter> get() = TimeFilter.values().toList()

        fun valuesInMask(mask: Int) : List<TimeFilter> {
            return TimeFilter.values().filter{ it.isInMask(mask)  }
        }
    }
}
