package net.belteria.efa.model

/**
 * Whether the time of a trip request is the departure or the arrival time.
 */
enum class DepartArrival {
    Depart,
    Arrive;

    /**
     * True only for Arrive, so the request time is the arrival time.
     */
    fun isArr(): Boolean = this == Arrive
}
