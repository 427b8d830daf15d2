package net.belteria.ticketing.data.shop

/** Where a ticket's validity stands against now; the values are bits of a filter mask. */
enum class MyTicketValidityState(val value: Int) {
    /**
     * Distinct powers of two, so several states OR into one mask.
     */
    ACTIVE(1),
    HISTORIC(2),
    FUTURE(4)
}
