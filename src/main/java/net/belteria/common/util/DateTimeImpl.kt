/*
 * Converts DateTime values to and from ISO 8601 and custom-pattern text. Parsing uses java.time on
 * API 26 and above and a SimpleDateFormat path below it. Both paths reduce the input to an instant
 * and wrap it in a DateTime. Custom patterns are read and written in UTC, and parse failures are
 * logged and returned as null.
 */
package net.belteria.common.util

import android.os.Build

import androidx.annotation.RequiresApi

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import net.belteria.common.logger.Logging

private val logger = Logging.logger("DateTime")

/**
 * Any exception from either path, including the one last() throws on an empty string, is logged
 * and turned into null.
 */
fun dateTimeFromISO8601(string: String): DateTime? {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dateTimeFromISO8601JavaTime(string)
        } else {
            dateFromISO8601SimpleDateFormat(string)
        }
    } catch (e: Throwable) {
        logger.error("dateTimeFromISO8601", e) {
            "Exception while trying to parse date from '$string'"
        }
        null
    }
}

fun dateTimeToISO8601(dateTime: DateTime): String {

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // ISO_INSTANT prints in UTC with only as many fraction digits as needed, while the older
        // path always writes three.
        java.time.format.DateTimeFormatter.ISO_INSTANT.format(dateTime.toDate().toInstant())
    } else {
        val format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        dateTimeToString(dateTime, format)
    }
}

fun dateTimeFromString(str: String, format: String): DateTime? {
    val sdf = SimpleDateFormat(format, Locale.US)
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    try {
        val date = sdf.parse(str) ?: return null
        return DateTime(date)
    } catch (e: Throwable) {
        logger.error("dateTimeFromString", e) {
            "Could not parse date with format: $str $format"
        }

        return null
    }
}

fun dateTimeToString(dateTime: DateTime, format: String): String {
    val sdf = SimpleDateFormat(format, Locale.US)
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return sdf.format(dateTime.toDate())
}

private fun toZFormat(timeZone: TimeZone, date: Date): String {
    val f = SimpleDateFormat("Z", Locale.US)
    f.timeZone = timeZone
    // Uses the offset in force at date, so daylight saving follows the parsed date, e.g. "+0200".
    return f.format(date)
}

@RequiresApi(Build.VERSION_CODES.O)
private fun dateTimeFromISO8601JavaTime(string: String): DateTime {
    // A negative offset is looked for only after the 'T', so the hyphens in the date part never
    // count as one.
    val instant = if (string.last() == 'Z') {
        // 2021-05-10T16:15:09.565Z
        Instant.parse(string)
    } else if (string.contains("+0000")) {
        // 2021-05-10T16:15:09.565+0000
        val newString = string.replace("+0000", "Z")
        Instant.parse(newString)
    } else if (string.contains('+') || string.substringAfter('T', "").contains('-')) {
        // 2021-05-10T16:15:09.565913+00:00 or 2021-05-10T11:15:09.565913-05:00
        val d = OffsetDateTime.parse(string)
        d.toInstant()
    } else {
        // 2021-05-10T16:15:09.565913
        val currentZone = ZoneId.of(TimeZone.getDefault().id)
        val d = LocalDateTime.parse(string)
        // Text without an offset is taken as wall time in the device zone; a time skipped or
        // repeated by a clock change resolves by ZonedDateTime's rules.
        val zonedDateTime = d.atZone(currentZone)
        zonedDateTime.toInstant()
    }
    // toEpochMilli drops digits below the millisecond, e.g. a fraction of .565913 keeps only .565.
    return DateTime(instant.toEpochMilli() / 1000.0)
}

private fun dateFromISO8601SimpleDateFormat(string: String): DateTime? {
    val dateTimePart: String
    val lastChar = string.last()
    val offset: String
    if (lastChar == 'Z') {
        offset = "+0000"
        dateTimePart = string.dropLast(1)
    } else if (string.contains('+') || string.substringAfter('T', "").contains('-')) {
        val sign = if (string.contains('+')) '+' else '-'
        dateTimePart = string.substringBeforeLast(sign)
        val offsetDigits = string.substringAfterLast(sign).replace(":", "")
        offset = "$sign$offsetDigits"
    } else {
        val currentZone = TimeZone.getDefault()
        // The wall time read in the device zone gives the date whose offset applies.
        val localDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(string) ?: return null
        offset = toZFormat(currentZone, localDate)
        dateTimePart = string
    }

    val normalized: String

    if (dateTimePart.indexOf('.') == -1) {
        normalized = dateTimePart + ".000" + offset
    } else {
        // The fraction is replaced by .000, so this path keeps whole seconds only.
        normalized = dateTimePart.substringBefore('.') + ".000" + offset
    }
    val format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    val sdf = SimpleDateFormat(format, Locale.US)
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    val date = sdf.parse(normalized) ?: return null
    return DateTime(date)
}
