/*
 * Checks DateUtil's header, time and date formatting under a fixed zone and locale. inUtcUs swaps
 * the process-wide default time zone and locale for UTC and US English around a block, then
 * restores them in finally. That way the expected strings hold on any machine, and later tests see
 * the old defaults. The time cases also run inside DesktopFixture, whose captured log bodies count
 * the failed parse attempts that formatTime logs.
 */
package io.medrecord.desktop.util

import io.medrecord.desktop.DesktopFixture
import io.medrecord.desktop.awaitTrue
import io.medrecord.desktop.i18n.Labels
import kotlinx.coroutines.test.runTest
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DateUtilTest {
    private fun <T> inUtcUs(block: () -> T): T {
        val zone = TimeZone.getDefault()
        val locale = Locale.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        Locale.setDefault(Locale.US)
        // finally restores both defaults even when an assertion inside block throws.
        return try { block() } finally { TimeZone.setDefault(zone); Locale.setDefault(locale) }
    }

    @Test
    fun dateHeaderSaysTodayYesterdayOrTheDate() = inUtcUs {
        // LocalDate.now() reads the clock in the default zone, which inUtcUs has set to UTC.
        val today = LocalDate.now()
        assertEquals(Labels.static("today"), DateUtil.formatDateHeader(today))
        assertEquals(Labels.static("yesterday"), DateUtil.formatDateHeader(today.minusDays(1)))
        // A date that is neither today nor yesterday gets a short weekday, month and day under the
        // US locale; 1 March 2024 was a Friday.
        assertEquals("Fri, Mar 1", DateUtil.formatDateHeader(LocalDate.of(2024, 3, 1)))
    }

    @Test
    fun formatTimeGivesTwelveHourTimeOrTheRawText() = runTest {
        DesktopFixture().use { logs ->
            inUtcUs { formatTimeCases() }
            // One log line for each pattern that fails before the one that fits (or all six).
            awaitTrue { logs.lokiBodies.size == 23 }
        }
    }

    private fun formatTimeCases() {
        // The inputs cover null, text already formatted, ISO times with and without a zone, space
        // and slash forms in both day/month orders, and a bare 24-hour time. They also cover text
        // that no pattern reads, which comes back unchanged.
        mapOf(
            null to "No time specified",
            "10:30 AM" to "10:30 AM",
            "2024-01-01T15:30:00Z" to "3:30 PM",
            "2024-01-01T15:30:00" to "3:30 PM",
            "2024-01-01 08:05:00" to "8:05 AM",
            "12/25/2024 14:00:00" to "2:00 PM",
            "25/12/2024 09:00:00" to "9:00 AM",
            "14:05" to "2:05 PM",
            "2024-01-01 10:30 PM" to "2024-01-01 10:30 PM",
            "soon" to "soon",
        ).forEach { (input, expected) -> assertEquals(expected, DateUtil.formatTime(input), "formatTime($input)") }
    }

    @Test
    fun parseDateReadsOffsetTimesAndRejectsOthers() {
        val instant = Instant.parse("2024-05-01T10:15:30Z")
        assertEquals(instant, DateUtil.parseDate("2024-05-01T10:15:30Z")?.toInstant())
        assertEquals(instant, DateUtil.parseDate("2024-05-01T12:15:30+02:00")?.toInstant())
        // 12:15+02:00 is 10:15:00Z, which is 30 seconds before the reference instant because the
        // seconds are absent.
        assertEquals(instant.minusSeconds(30), DateUtil.parseDate("2024-05-01T12:15+02:00")?.toInstant())
        // Text with a space separator and no offset is rejected as null rather than thrown.
        assertNull(DateUtil.parseDate("2024-05-01 10:15"))
        assertNull(DateUtil.parseDate(null))
    }
}
