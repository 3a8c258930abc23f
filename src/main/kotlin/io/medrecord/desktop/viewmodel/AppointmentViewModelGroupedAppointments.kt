package io.medrecord.desktop.viewmodel

import io.medrecord.desktop.model.GroupedAppointments
import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.model.enums.AppointmentFilterType
import java.time.LocalDate
import java.time.ZoneId

/**
 * Builds a GroupedAppointments structure from a flat list of AppointmentPayload
 * according to the active filter type and search query.
 *
 * Top-level keys are LocalDate's.
 * Today group comes first when present, Yesterday group second.
 * All other date groups follow descending by date (newest first).
 * Appointments with a missing or blank id, or without a start time, are skipped.
 */
fun groupAppointments(
    appointments: List<AppointmentPayload>,
    filterType: AppointmentFilterType,
    searchQuery: String,
): GroupedAppointments {
    // Filter by search query
    val filtered = if (searchQuery.isNotBlank()) {
        // Null or non-matching meetingIssue drops the appointment; the match is a case-insensitive
        // substring.
        appointments.filter { it.meetingIssue?.contains(searchQuery, ignoreCase = true) == true }
    } else {
        appointments
    }

    // Sort within main appointments list by filter type
    val sorted = when (filterType) {
        // This pre-sort mostly sets the order of first appearance, so it fixes the iteration order
        // of the date groups inside groupBy.
        AppointmentFilterType.BY_DATE -> filtered.sortedBy { it.startTime }
        // A null meetingIssue sorts as an empty string, so such appointments come first.
        AppointmentFilterType.BY_NAME -> filtered.sortedBy { it.meetingIssue?.lowercase() ?: "" }
    }

    // Group by local date, skipping appointments without an id
    val byDateMap = sorted
        .asSequence()
        .filter { !it.appointmentId.isNullOrBlank() }
        .mapNotNull { appt ->
            appt.startTime?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalDate()?.let { it to appt }
        }
        .groupBy({ it.first }, { it.second })

    // Sort each group's items
    val itemsGrouped = byDateMap.mapValues { (_, list) ->
        when (filterType) {
            // Within a day, the latest start time comes first, the reverse of the ascending
            // pre-sort.
            AppointmentFilterType.BY_DATE -> list.sortedByDescending { it.startTime }
            AppointmentFilterType.BY_NAME -> list.sortedBy { it.meetingIssue?.lowercase() ?: "" }
        }
    }

    // Top-level ordering: Today first, Yesterday second, then descending by LocalDate
    val today = LocalDate.now()
    // Both dates use the system default zone, matching the zone used to group start times.
    val yesterday = today.minusDays(1)

    // Insertion order carries the display order, so puts must stay in this sequence.
    val orderedMap = buildMap<LocalDate, List<AppointmentPayload>> {
        itemsGrouped[today]?.let { put(today, it) }
        itemsGrouped[yesterday]?.let { put(yesterday, it) }
        // For example, with today on the 10th, groups 12th, 10th, 9th and 5th come out as 10th,
        // 9th, 12th, 5th.
        itemsGrouped.keys
            .filter { it != today && it != yesterday }
            .sortedDescending()
            .forEach { date -> put(date, itemsGrouped[date] ?: emptyList()) }
    }

    return GroupedAppointments(orderedMap)
}
