/*
 * Tests ISO8601Formatter parsing and formatting, DateTime fields in the default zone, and
 * DateTime's string serializer. The default zone is set to Europe/Berlin before each test and
 * restored after, because strings without an offset and field values depend on it.
 */
package net.belteria.common.util

import android.os.Build
import java.util.TimeZone
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DateTimeTest {

    @Serializable
    private data class Holder(val at: DateTime)

    private val savedZone = TimeZone.getDefault()

    @Before
    fun setZone() = TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))

    @After
    fun restoreZone() = TimeZone.setDefault(savedZone)

    @Test
    fun parsesEveryZoneFormAndFormatsInUtc() {
        /**
         * Every string below names 16:15:09.565 UTC on 2021-05-10. The one without an offset is
         * read in Berlin summer time, UTC+2.
         */
        val expected = 1620663309.565
        listOf(
            "2021-05-10T16:15:09.565Z",
            "2021-05-10T16:15:09.565+0000",
            "2021-05-10T18:15:09.565+02:00",
            "2021-05-10T11:15:09.565-05:00",
            "2021-05-10T18:15:09.565",
        ).forEach { assertEquals(it, expected, ISO8601Formatter.parse(it)!!.secondsSince1970, 0.0) }
        assertEquals("2021-05-10T16:15:09.565Z", ISO8601Formatter.format(DateTime(expected)))
        assertNull(ISO8601Formatter.parse(""))
        assertNull(ISO8601Formatter.parse("10.05.2021"))
    }

    @Test
    fun olderDevicesParseANegativeOffsetAfterAFraction() {
        // SDK_INT is forced to an older level here, then set back in finally so the older level
        // does not leak past this test.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            // Older devices drop the fraction but keep the offset.
            assertEquals(1620663309.0, ISO8601Formatter.parse("2021-05-10T11:15:09.565-05:00")!!.secondsSince1970, 0.0)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun fieldsDateAndTimeFollowTheZone() {
        // Berlin in December is UTC+1, so 23:30 local is 22:30 UTC, as time("UTC") and toString
        // show.
        val dateTime = DateTime(year = 2021, month = 12, day = 31, hour = 23, minute = 30)
        assertEquals(listOf(2021, 12, 31, 23, 30), with(dateTime) { listOf(year, month, day, hour, minute) })
        assertEquals("20211231", dateTime.date())
        assertEquals("2230", dateTime.time("UTC"))
        assertEquals("2021-12-31T22:30:00Z", dateTime.toString())
    }

    @Test
    fun serializerWritesOneStringAndRefusesGarbage() {
        val holder = Holder(DateTime(1620663309.0))
        val json = Json.encodeToString(Holder.serializer(), holder)
        // The time has whole seconds, so no fraction is written.
        assertEquals("""{"at":"2021-05-10T16:15:09Z"}""", json)
        assertEquals(holder, Json.decodeFromString(Holder.serializer(), json))
        try {
            // A string that is not a date throws IllegalArgumentException rather than decoding.
            Json.decodeFromString(Holder.serializer(), """{"at":"yesterday"}""")
            throw AssertionError("decoded garbage")
        } catch (expected: IllegalArgumentException) {
        }
    }
}
