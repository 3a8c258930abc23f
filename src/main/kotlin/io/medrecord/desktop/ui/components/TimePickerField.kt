package io.medrecord.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * A time input field that displays a dropdown menu of time options at 5-minute intervals.
 *
 * The selected time is always converted using [ZoneId.systemDefault].
 *
 * @param isTalkDetailsEditable Whether the field can be edited. If false, the field is disabled
 *        and the dropdown cannot be opened.
 * @param label The label text displayed on the text field.
 * @param time The time text to show initially. If null, the field defaults to empty. Defaults to null.
 * @param selectedDate The selected date in ISO-8601 format (YYYY-MM-DD). If null or blank, today is used.
 * @param minSelectableTime The minimum time in HH:mm format (e.g., "14:05").
 *        Only times at least 5 minutes after this value will be shown in the dropdown.
 *        If null and the selected date is today, times before the current time are hidden.
 *        Defaults to null.
 * @param onTimeChanged Callback invoked when the user selects a new time, with the selected time as [OffsetDateTime].
 * @param modifier Modifier to be applied to the surrounding column.
 */
@Composable
fun TimePickerField(
    isTalkDetailsEditable: Boolean,
    label: String,
    time: String? = null,
    selectedDate: String? = null,
    minSelectableTime: String? = null,
    onTimeChanged: (OffsetDateTime) -> Unit,
    modifier: Modifier = Modifier
) {
    // The clock is read on every recomposition, so past slots are hidden only when something
    // recomposes.
    val currentDate = LocalDate.now()
    // Hard-code ZoneId to ZoneId.systemDefault()
    val zoneId = ZoneId.systemDefault()

    // Generate time slots at 5-minute intervals (00:00, 00:05, 00:10, ..., 23:55)
    val timeSlots = (0..23).flatMap { hour ->
        (0..55 step 5).map { minute -> hour to minute }
    }

    // Keyed on time, so a new value from the caller replaces the text the user picked. Otherwise
    // the user's pick is kept across recompositions.
    var currentTimeValue by remember(time) {
        mutableStateOf(time ?: "")
    }

    // Parse the selected date
    val selectedLocalDate = if (selectedDate.isNullOrBlank()) {
        currentDate
    } else {
        // A non-blank value that isn't YYYY-MM-DD throws DateTimeParseException during
        // composition.
        LocalDate.parse(selectedDate)
    }

    // Get current time
    val currentLocalTime = LocalTime.now()

    // Parse minimum selectable time if provided
    val minTimeMinutes = minSelectableTime?.let {
        val hours = it.substringBefore(":").toIntOrNull() ?: 0
        val minutes = it.substringAfter(":").toIntOrNull() ?: 0
        // The +5 makes the bound exclusive with a 5-minute margin: "14:05" gives 14*60 + 5 + 5 =
        // 850, so the first slot shown is 14:10. A part that isn't a number counts as 0. "23:55"
        // or later gives 1440 or more, which leaves the dropdown empty.
        hours * 60 + minutes + 5
    }

    // Filter time slots based on minimum selectable time
    val availableTimeSlots = timeSlots.filter { (hour, minute) ->
        val totalMinutes = hour * 60 + minute
        val minTime = minTimeMinutes ?: 0
        // Today without an explicit minimum: hide times that have already passed
        val minTimeToday = if (selectedLocalDate == currentDate && minSelectableTime == null) {
            currentLocalTime.hour * 60 + currentLocalTime.minute
        } else {
            0
        }
        // The stricter of the two bounds wins. For today with no minimum at 10:07, the bound is
        // 607, so 10:10 is the first slot. At exactly 10:05, the 10:05 slot itself is still shown.
        totalMinutes >= minTime.coerceAtLeast(minTimeToday)
    }

    var showTimeDropdown by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Time dropdown
        ExposedDropdownMenuBox(
            expanded = showTimeDropdown,
            onExpandedChange = {
                if (isTalkDetailsEditable) {
                    showTimeDropdown = !showTimeDropdown
                }
            }
        ) {
            // The text changes only through a menu selection, since typing is ignored.
            OutlinedTextField(
                value = currentTimeValue,
                onValueChange = { },
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(),
                enabled = isTalkDetailsEditable,
                readOnly = true,
                textStyle = MaterialTheme.typography.displaySmall,
                label = { Text(label) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = showTimeDropdown) },
                colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
            )
            ExposedDropdownMenu(
                expanded = showTimeDropdown,
                onDismissRequest = { showTimeDropdown = false },
                modifier = Modifier.background(MaterialTheme.colorScheme.primaryContainer)
            ) {
                // If the chosen local time falls in a daylight-saving gap, atZone moves it later
                // by the gap length. In an overlap, the earlier offset is used.
                availableTimeSlots.forEach { (hour, minute) ->
                    DropdownMenuItem(
                        text = { Text(String.format("%02d:%02d", hour, minute)) },
                        onClick = {
                            currentTimeValue = String.format("%02d:%02d", hour, minute)
                            // Always use ZoneId.systemDefault() for the selected time
                            val startedAtOffset = selectedLocalDate.atTime(hour, minute)
                                .atZone(zoneId)
                                .toOffsetDateTime()
                            onTimeChanged(startedAtOffset)
                            showTimeDropdown = false
                        }
                    )
                }
            }
        }
    }
}
