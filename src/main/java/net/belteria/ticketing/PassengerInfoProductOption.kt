/*
 * Defines a serializable product option that collects passenger details, with a default latest
 * birth date and a validate check that passes when no passenger is set or both names are filled.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

@Serializable
data class PassengerInfoProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = true,
    override val initialData: Passenger? = null,
    // defaults to today's date six years ago
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val latestBirthDate: DateTime? = DateTime(
        DateTime().year - 6, DateTime().month, DateTime().day
    )
) : ProductOption<Passenger>() {

    override var actualData: Passenger? = null

    /**
     * A null actualData passes because let returns null and the elvis returns true. A passenger
     * with either name missing makes let return Unit, so control falls through to return false.
     */
    override fun validate(): Boolean {
        actualData?.let {
            if (!it.firstName.isNullOrEmpty()) {
                if (!it.lastName.isNullOrEmpty()){
                    return true
                }
            }
        } ?: return true
        return false
    }

    companion object {
        const val key = "PassengerInfo"
    }
}
