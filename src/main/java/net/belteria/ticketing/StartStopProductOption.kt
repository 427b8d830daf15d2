/*
 * Holds a serializable product option whose value is a ticket start stop, plus a string filter
 * map, and treats it as valid only once a stop with a non-empty id is set.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.util.StringMapSerializer

@Serializable
data class StartStopProductOption (
    override val optionKey: String = "StartStop",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val initialData: TicketStop? = null,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    @Serializable(with = StringMapSerializer::class) var filter: Map<String, String> = emptyMap(),
) : ProductOption<TicketStop> () {

    companion object {
        /**
         * Same value as the default optionKey above.
         */
        const val key = "StartStop"
    }

    //actual data
    override var actualData: TicketStop? = null

    override fun validate(): Boolean {
        // No stop chosen yet fails validation.
        val data = actualData ?: return false
        // A stop whose id is null or empty also fails.
        return data.id.isNullOrEmpty().not()
    }

}
