package net.belteria.personalization.enums

/**
 * The status of a customer account or pay method, sent as its ordinal; an unknown number reads as
 * [Undefined]. Append new constants only at the end.
 */
enum class Status {
    /**
     * Ordinal 0, so Active is 1, Inactive 2 and Blocked 3.
     */
    Undefined,
    Active,
    Inactive,
    Blocked,
}
