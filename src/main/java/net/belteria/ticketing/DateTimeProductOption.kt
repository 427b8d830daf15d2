package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime

/**
 * [ProductOption] for the date and time a ticket starts; [type] tells how it is chosen.
 *
 * @property minDateTime earliest date offered, null for no bound
 * @property maxDateTime latest date offered, null for no bound
 * @property fixedTime the time of day the ticket starts at when [useFixedTime] is set (only its
 * hour and minute count)
 * @property orderDateTime the start sent to the EFA and the shop. Unless the option is fixed and
 * one is given, it is worked out from [actualData] when the option is made (also by copy or from
 * JSON): its day at [fixedTime] (with [useFixedTime]), the first of its month for
 * [Type.MONTH_YEAR], else [actualData] itself; null for [Type.FIXED_NOW], which means now.
 */
@Serializable
data class DateTimeProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: DateTime? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: DateTime? = null,
    val type: Type = Type.DATE_TIME,
    val minDateTime: DateTime? = null,
    val maxDateTime: DateTime? = null,
    val fixedTime: DateTime? = null,
    val useFixedTime: Boolean = false,
    var orderDateTime: DateTime? = null
) : ProductOption<DateTime>() {

    /** How the start is chosen. */
    @Serializable
    enum class Type {
        /** Always now; nothing to choose. */
        FIXED_NOW,
        /** A day; the time of day is [fixedTime]. */
        FIXED_TIME,
        /** A month and year; the ticket starts on the first of the month. */
        MONTH_YEAR,
        /** A day and a time of day. */
        DATE_TIME
    }

    /**
     * Runs on every construction, including copy() and decoding from JSON, so a non-fixed option's
     * orderDateTime always follows its actualData.
     */
    init {
        // A fixed option keeps a given orderDateTime. Any other option has it recomputed, and it
        // becomes null while actualData is null.
        if (orderDateTime == null || !isFixed) orderDateTime = actualData?.let { chosen ->
            val time = fixedTime?.takeIf { useFixedTime || type == Type.MONTH_YEAR }
            // MONTH_YEAR applies fixedTime even without useFixedTime, which createMonthAndYear
            // never sets.
            when (type) {
                // Null even when a value was chosen; the order then means now.
                Type.FIXED_NOW -> null
                // Example: the 17th at 14:30 with fixedTime 8:15 gives the 1st at 8:15. Without
                // fixedTime it gives the 1st at 0:00.
                Type.MONTH_YEAR -> DateTime(chosen.year, chosen.month, 1, time?.hour ?: 0, time?.minute ?: 0)
                else -> time?.let { DateTime(chosen.year, chosen.month, chosen.day, it.hour, it.minute) } ?: chosen
            }
        }
    }

    /** [Type.FIXED_NOW] needs nothing; the other types need a chosen [actualData]. */
    override fun validate(): Boolean = type == Type.FIXED_NOW || actualData != null

    companion object {
        /**
         * The default optionKey; options are looked up by it.
         */
        const val key = "DateTime"

        /** A day to choose between [minDateTime] and [maxDateTime], starting at [fixedTime]. */
        fun createFixedTime(fixedTime: DateTime, minDateTime: DateTime?, maxDateTime: DateTime?) =
            DateTimeProductOption(
                type = Type.FIXED_TIME, fixedTime = fixedTime, useFixedTime = true,
                minDateTime = minDateTime, maxDateTime = maxDateTime
            )

        /** A month to choose between [minDateTime] and [maxDateTime], starting at [fixedTime]. */
        fun createMonthAndYear(fixedTime: DateTime, minDateTime: DateTime?, maxDateTime: DateTime?) =
            DateTimeProductOption(
                type = Type.MONTH_YEAR, fixedTime = fixedTime, minDateTime = minDateTime, maxDateTime = maxDateTime
            )

        /** A day and time to choose between [minDateTime] and [maxDateTime]. */
        fun createDateAndTime(minDateTime: DateTime?, maxDateTime: DateTime?) =
            DateTimeProductOption(type = Type.DATE_TIME, minDateTime = minDateTime, maxDateTime = maxDateTime)

        /** Fixed at [defaultDateTime], at the latest [maximumDateTime] (products of a trip result). */
        fun createFixedDateAndTime(defaultDateTime: DateTime, maximumDateTime: DateTime?) =
            DateTimeProductOption(isFixed = true, actualData = defaultDateTime, maxDateTime = maximumDateTime)
    }
}
