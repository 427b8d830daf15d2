/*
 * Models a serializable string option whose chosen value is valid only when it appears in a
 * supplied list of places.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class ParkingPlaceProductOption(
    var availableParkingPlaces: List<String>,
    override val optionKey: String = "ParkingPlace",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override val initialData: String? = null) : ProductOption<String>() {

    override var actualData: String? = null

    override fun validate(): Boolean {
        // A null choice fails first, and an empty list rejects every choice.
        return actualData != null && availableParkingPlaces.contains(actualData)
    }

    companion object {
        /**
         * Repeats the optionKey default as a separate literal, so changing one leaves the other
         * unchanged.
         */
        const val key = "ParkingPlace"
    }

}
