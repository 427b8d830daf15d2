/*
 * Wraps a point in time as a Double count of seconds since the 1970 epoch, and converts to
 * java.util.Date for every formatted or calendar view. Each constructor reduces its input to that
 * seconds value. The year, month, day, hour and minute getters and format() read it back in the
 * device's default time zone. date() and time() accept an optional zone ID and otherwise also use
 * the default zone.
 */
package net.belteria.common.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.Serializable

@Serializable(with = ISO8601DateTimeSerializer::class)
class DateTime(
    secondsSince1970: Double = Date().time / 1000.0
) : DateTimeBase(secondsSince1970) {


    /**
     * Fields are read in the device's default zone with a 1-based month, so DateTime(2021, 5, 10)
     * is local midnight on 10 May 2021.
     */
    constructor(
        year: Int = 1970,
        month: Int = 1,
        day: Int = 1,
        hour: Int = 0,
        minute: Int = 0
    ) : this(
        calculateSecondsSince1970FromYMDHM(year, month, day, hour, minute)
    )

    constructor(date: Date) : this(date.time / 1000.0)

    override fun time(timeZone: String?): String {
        val dateFormat = SimpleDateFormat("HHmm", Locale.US)
        if (!timeZone.isNullOrBlank()) {
            dateFormat.timeZone = TimeZone.getTimeZone(timeZone)
        }
        return dateFormat.format(this.toDate())
    }

    override fun date(timeZone: String?): String {
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
        if (!timeZone.isNullOrBlank()) {
            dateFormat.timeZone = TimeZone.getTimeZone(timeZone)
        }
        return dateFormat.format(this.toDate())
    }

    override fun format(format: String): String {
        val dateFormat = SimpleDateFormat(format, Locale.US)
        return dateFormat.format(this.toDate())
    }

    override fun toString(): String {
        return ISO8601Formatter.format(this)
    }

    fun toDate(): Date {
        // Multiplying by 1000 and truncating with toLong drops anything below a millisecond, e.g.
        // 1.2345 seconds becomes 1234 ms.
        return Date((secondsSince1970 * 1000).toLong())
    }

    private fun toCalendar(): Calendar {
        val cal = Calendar.getInstance()
        cal.time = this.toDate()
        return cal
    }

    /**
     * Each getter builds a fresh Calendar in the default zone, so reading several fields repeats
     * the conversion.
     */
    override val year: Int get() = toCalendar().get(Calendar.YEAR)

    /**
     * Calendar.MONTH is zero-based, so January reads as 0 and is returned as 1.
     */
    override val month: Int get() = toCalendar().get(Calendar.MONTH) + 1

    override val day: Int get() = toCalendar().get(Calendar.DAY_OF_MONTH)

    override val hour: Int get() = toCalendar().get(Calendar.HOUR_OF_DAY)

    override val minute: Int get() = toCalendar().get(Calendar.MINUTE)

    companion object {

        fun calculateSecondsSince1970FromYMDHM(
            year: Int,
            month: Int,
            day: Int,
            hours: Int,
            minutes: Int
        ): Double {

            val cal = GregorianCalendar(year, month - 1, day, hours, minutes)
            return cal.timeInMillis / 1000.0
        }
    }
}
