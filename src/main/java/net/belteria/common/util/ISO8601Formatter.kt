package net.belteria.common.util

/**
 * ISO 8601 text of a [DateTime]: written in UTC ("2021-05-10T16:15:09.565Z"); read with "Z", with an
 * offset ("+0000", "+00:00") or without a zone (the device's zone).
 */
object ISO8601Formatter {

    fun format(dateTime: DateTime): String = dateTimeToISO8601(dateTime)

    /** The instant, or null when the string is empty or not ISO 8601. */
    fun parse(string: String): DateTime? = dateTimeFromISO8601(string)
}
