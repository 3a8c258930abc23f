package io.medrecord.desktop.util

import io.medrecord.desktop.helper.LogHelper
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

/**
 * Date and time formatting utilities.
 */
object DateUtil {
    /**
     * Format a date as a human-friendly header (Today, Yesterday, or Date).
     * Today and yesterday are compared against the system date at call time; other dates use the
     * default locale's day and month names.
     */
    fun formatDateHeader(date: LocalDate): String {
        // Both dates use the system default zone, so the header changes at local midnight.
        val today = LocalDate.now()
        val yesterday = today.minusDays(1)

        return when (date) {
            today -> Labels.static("today")
            yesterday -> Labels.static("yesterday")
            else -> date.format(DateTimeFormatter.ofPattern("EEE, MMM d"))
        }
    }

    /**
     * Format a raw time string to 12-hour format (h:mm a).
     * Handles ISO-8601, common date-times, and times already in 12-hour format.
     * Null gives a fixed English text; a string already holding AM/PM and no date separators is
     * returned unchanged.
     */
    fun formatTime(timeString: String?): String {
        if (timeString == null) return "No time specified"
        
        // If it's already in 12-hour format (AM/PM), return as is
        if ((timeString.contains("AM") || timeString.contains("PM")) && !timeString.contains("/") && !timeString.contains("-")) {
            // Strings with AM or PM but no slash or dash are returned unchanged; dated strings
            // fall through to parsing.
            return timeString
        }

        return try {
            // Parse time formats - try different formats
            val possiblePatterns = listOf(
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss",
                "MM/dd/yyyy HH:mm:ss",
                "dd/MM/yyyy HH:mm:ss",
                "HH:mm:ss",
                "HH:mm"
            )
            
            // Output is always "h:mm a" in the US locale and the system zone, e.g. "14:05" becomes
            // "2:05 PM".
            val outputFormatter = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
                .withZone(ZoneId.systemDefault())

            // Try parsing as ISO Instant if it ends in Z
            if (timeString.endsWith("Z")) {
                // Strings ending in Z are tried as instants first; on failure they still fall
                // through to the pattern list.
                try {
                    // A string ending in Z is parsed as UTC and shown in local time, e.g.
                    // "2024-01-01T15:30:00Z" gives 3:30 PM in a UTC zone.
                    val instant = Instant.parse(timeString)
                    return outputFormatter.format(instant)
                } catch (e: Exception) {
                    LogHelper.logAsync("Time Parse Error: $e")
                }

            }
            
            // Try various patterns to find a LocalDateTime
            // Patterns are tried in order and the first that parses wins, so "MM/dd" takes
            // precedence over "dd/MM" for ambiguous dates like 03/04.
            for (pattern in possiblePatterns) {
                try {
                    val formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault())
                    // Time-only patterns carry no date, so they are placed on today's date
                    val dateTime = if (pattern.startsWith("HH")) {
                        // A time-only string such as "14:05" becomes 2:05 PM on today's date.
                        LocalTime.parse(timeString, formatter).atDate(LocalDate.now())
                    } else {
                        // Order matters: "03/04/2024" parses as month first, so dd/MM is only
                        // reached when the month is over 12.
                        LocalDateTime.parse(timeString, formatter)
                    }
                    return outputFormatter.format(dateTime.atZone(ZoneId.systemDefault()))
                } catch (e: Exception) {
                    // Every failed pattern is logged, so a string matching none produces one log
                    // entry per pattern.
                    LogHelper.logAsync("Time Parse Error with pattern '$pattern': $e" )
                }

            }

            // Unparseable input is shown raw instead of failing, after one log line per failed
            // pattern.
            timeString // If all else fails, just show the raw string
        } catch (e: Exception) {
            timeString
        }
    }

    /**
     * Parse an ISO-8601 date string into a ZonedDateTime.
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
                // Each formatter is tried as zoned first, then as an offset time converted to the
                // local zone; the first success wins.
                return ZonedDateTime.parse(dateStr, formatter)
            } catch (e: Exception) {
                // When a formatter lacks a region zone, the offset result is converted to the
                // system zone at the same instant.
                try {
                    val offsetDateTime = OffsetDateTime.parse(dateStr, formatter)
                    return offsetDateTime.atZoneSameInstant(ZoneId.systemDefault())
                } catch (e2: Exception) {
                    // Try next formatter
                }
            }
        }
        // Null input and input no formatter accepts both give null.
        return null
    }
}
