package io.medrecord.desktop.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.i18n.label
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * A date selection field combining a text field for displaying the selected date
 * and a calendar-based [AlertDialog] with a [DatePicker] for choosing the date.
 *
 * - Clicking anywhere on the field or its trailing icon opens the date picker dialog.
 * - Input is currently disabled (read-only): direct text entry is not supported.
 * - Dates are formatted using [DateTimeFormatter.ISO_DATE] (`yyyy-MM-dd`).
 * - On confirmation, the formatted date is passed to [onDateChanged].
 * - On dismissal, the dialog closes without changing the selected date.
 *
 * @param isTalkDetailsEditable Whether the field is enabled for interaction.
 * @param label Label text displayed above the field.
 * @param date Initial date string in `yyyy-MM-dd` format.
 * @param onDateChanged Callback invoked with the selected date as a formatted string.
 * @param modifier [Modifier] for styling and layout customization.
 */
@Composable
fun DatePickerField(
    isTalkDetailsEditable: Boolean,
    label: String,
    date: String,
    onDateChanged: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on date, so a new value from the caller replaces the local text. A local selection
    // holds only until date changes.
    var text by remember(date) { mutableStateOf(date) }
    var openDialog by remember { mutableStateOf(false) }
    val formatter = DateTimeFormatter.ISO_DATE

    // The initial selection is read only when the state is first created. Later changes to text do
    // not move the picker's selection.
    val dateState = rememberDatePickerState(
        initialSelectedDateMillis = try {
            // The picker works in UTC epoch milliseconds, so the date is taken at UTC midnight. A
            // local zone would shift the day. For example, 1970-01-02 becomes 86400000.
            LocalDate.parse(text, formatter)
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli()
        } catch (e: Exception) {
            // Text that does not parse, including an empty string, opens the picker with no date
            // selected.
            null
        }
    )

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        OutlinedTextField(
            value = text,
            enabled = isTalkDetailsEditable,
            onValueChange = { },
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            textStyle = MaterialTheme.typography.displaySmall,
            label = {
                Text(label)
            },
            trailingIcon = {
                IconButton(onClick = {
                    if (isTalkDetailsEditable) openDialog = true
                }) {
                    Icon(Icons.Default.DateRange, contentDescription = label("date"))
                }
            },
            isError = false,
            singleLine = true
        )
        // This overlay is declared after the text field, so it sits on top and takes clicks across
        // the whole field. The read-only field would otherwise absorb them.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable {
                    // The same guard as the icon, so a disabled field never opens the dialog.
                    if (isTalkDetailsEditable) openDialog = true
                }
        )
    }

    if (openDialog) {
        AlertDialog(
            onDismissRequest = { openDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    dateState.selectedDateMillis?.let {
                        // Dividing by 86400000 ms per day turns the UTC-midnight millis into an
                        // epoch day. For example, 172800000 becomes day 2, which is 1970-01-03.
                        text = LocalDate.ofEpochDay(it / (1000 * 60 * 60 * 24))
                            .format(formatter)
                        // Called only when a date is selected. With no selection, confirming just
                        // closes the dialog.
                        onDateChanged(text)
                    }
                    openDialog = false
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = {
                    openDialog = false
                }) { Text(label("common.cancel")) }
            },
            title = { Text(label("date")) },
            text = {
                Column(
                    modifier = Modifier.padding(8.dp)
                ) {
                    DatePicker(state = dateState)
                }
            }

        )
    }
}
