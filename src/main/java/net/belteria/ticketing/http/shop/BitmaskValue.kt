package net.belteria.ticketing.http.shop

/** An enum entry that is one bit of a filter mask. */
interface BitmaskValue {
    /**
     * A single set bit such as 1, 2 or 4, so entries OR together.
     */
    val value: Int
}
