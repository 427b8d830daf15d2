/*
 * Supplies the arithmetic and comparison shared by date-time values built on a seconds-since-1970
 * Double, and leaves calendar fields and text formatting to subclasses. Equality and hashCode both
 * use only that Double, so two values are equal only when their seconds match exactly. The plus
 * and minus operators return a new DateTime, and isSameDay relies on the subclass getters.
 */
package net.belteria.common.util

abstract class DateTimeBase(val secondsSince1970: Double) {

    abstract val year: Int
    abstract val month: Int
    abstract val day: Int
    abstract val hour: Int
    abstract val minute: Int
    abstract fun date(timeZone: String? = null): String
    abstract fun time(timeZone: String? = null): String

    abstract fun format(format: String): String

    override fun toString(): String {
        return ISO8601Formatter.format(this as DateTime)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DateTimeBase) return false
        return this.secondsSince1970 == other.secondsSince1970
    }

    /**
     * Positive when this time lies in the past, e.g. a value created 60 seconds ago returns about
     * 60.
     */
    fun secondsSinceNow() : Double {
        return DateTime().secondsSince1970 - this.secondsSince1970
    }

    fun isSameDay(other: DateTime) : Boolean {
        return this.year == other.year && this.month == other.month && this.day == other.day
    }

    override fun hashCode(): Int {
        return secondsSince1970.hashCode()
    }

    operator fun plus(seconds: Double): DateTime {
        return DateTime(secondsSince1970 + seconds)
    }

    operator fun plus(seconds: Int): DateTime {
        return DateTime(secondsSince1970 + seconds)
    }

    operator fun plus(seconds: Long): DateTime {
        return DateTime(secondsSince1970 + seconds)
    }

    operator fun minus(datetime: DateTime): Double {
        return secondsSince1970 - datetime.secondsSince1970
    }

    operator fun minus(seconds: Double): DateTime {
        return DateTime(secondsSince1970 - seconds)
    }

    operator fun minus(seconds: Int): DateTime {
        return DateTime(secondsSince1970 - seconds)
    }

    /**
     * Lets callers write a < b between values; only the seconds are compared.
     */
    operator fun compareTo(other: DateTime): Int {
        return secondsSince1970.compareTo(other.secondsSince1970)
    }
}
