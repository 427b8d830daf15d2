/*
 * Holds a passenger count that is valid only when it is one of a serializable list of allowed
 * counts.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class PassengerCountProductOption(
        val availableNumberOfPassengers: List<Int>,
        override val optionKey: String = "PassengerCount",
        override val optionSubType: String = "",
        override val isVisible: Boolean = true,
        override val isFixed: Boolean = false,
        override val initialData: Int? = null,
        override val isOptional: Boolean = false
) : ProductOption<Int>() {
    override var actualData: Int? = null


    override fun validate(): Boolean {
        // An unset (null) actualData fails, since the list holds only Int values.
        return availableNumberOfPassengers.contains(actualData)
    }

    companion object {
        /**
         * Matches the default optionKey.
         */
        const val key: String = "PassengerCount"
    }
}
