package io.medrecord.desktop.util

import io.medrecord.desktop.helper.ErrorLogger
import io.medrecord.desktop.i18n.Labels

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object DateUtil {
    /**
     * Null gives a fixed English text; a string already holding AM/PM and no date separators is
     * returned unchanged.
     */
    fun formatTime(timeString: String?): String = if (timeString == null) "No time specified"
    else if ((timeString.contains("AM") || timeString.contains("PM")) &&
        !timeString.contains("/") && !timeString.contains("-")
    ) timeString
    else {
        try {
            // Parse time formats - try different formats
            val possibleFormats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss",
                "MM/dd/yyyy HH:mm:ss",
                "dd/MM/yyyy HH:mm:ss",
                "HH:mm:ss",
                "HH:mm"
            )

            // Output is always "h:mm a" in the US locale and the system zone, e.g. "14:05" becomes
            // "2:05 PM".
            val formatter = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
                .withZone(ZoneId.systemDefault())

            // Check if it's an ISO instant format (ends with Z)
            if (timeString.endsWith("Z")) {
                // Strings ending in Z are tried as instants first; on failure they still fall
                // through to the pattern list.
                try {
                    val instant = Instant.parse(timeString)
                    return formatter.format(instant)
                } catch (e: Exception) {
                    ErrorLogger.logAsync("Time Parse Error: $e")
                }
            }

            // Patterns are tried in order and the first that parses wins, so "MM/dd" takes
            // precedence over "dd/MM" for ambiguous dates like 03/04.
            for (pattern in possibleFormats) {
                try {
                    val dtFormatter = DateTimeFormatter.ofPattern(pattern)
                        .withZone(ZoneId.systemDefault())
                    // Time-only patterns carry no date, so they are placed on today's date
                    val localDateTime = if (pattern.startsWith("HH")) {
                        LocalTime.parse(timeString, dtFormatter).atDate(LocalDate.now())
                    } else {
                        LocalDateTime.parse(timeString, dtFormatter)
                    }
                    val zoned = localDateTime.atZone(ZoneId.systemDefault())
                    return formatter.format(zoned)
                } catch (e: Exception) {
                    // Every failed pattern is logged, so a string matching none produces one log
                    // entry per pattern.
                    ErrorLogger.logAsync("Time Parse Error with pattern '$pattern': $e")
                    continue
                }
            }

            // If all parsing attempts fail, return the original string
            timeString
        } catch (e: Exception) {
            timeString// Return original string if parsing fails
        }
    }

    /**
     * Returns null for null or unparseable input; no exception escapes.
     */
    fun parseDate(dateStr: String?): ZonedDateTime? {
        if (dateStr == null) return null
        val formatters = listOf(
            DateTimeFormatter.ISO_ZONED_DATE_TIME,
            DateTimeFormatter.ISO_OFFSET_DATE_TIME,
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmXXX"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
        )
        for (formatter in formatters) {
            try {
                return ZonedDateTime.parse(dateStr, formatter)
            } catch (
                _: Exception,
            ) {
                // When a formatter lacks a region zone, the offset result is converted to the
                // system zone at the same instant.
                try {
                    val odt = OffsetDateTime.parse(dateStr, formatter)
                    return odt.atZoneSameInstant(ZoneId.systemDefault())
                } catch (
                    _: Exception,
                ) {
                    continue
                }
            }
        }
        return null
    }

    /**
     * Today and yesterday are compared against the system date at call time; other dates use the
     * default locale's day and month names.
     */
    fun formatDateHeader(date: LocalDate): String {
        val today = LocalDate.now()
        val yesterday = today.minusDays(1)

        return when (date) {
            today -> Labels.static("today")
            yesterday -> Labels.static("yesterday")
            else -> date.format(DateTimeFormatter.ofPattern("EEE, MMM d"))
        }
    }


}
