package io.medrecord.desktop.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * DatePickerField — OutlinedTextField with a calendar icon that opens a Material3 DatePicker.
 *
 * @param label Field label.
 * @param date  Current ISO-8601 date string (YYYY-MM-DD).
 * @param onDateChanged Callback with new ISO-8601 date string.
 * @param modifier Modifier for the composable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerField(
    label: String,
    date: String,
    onDateChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Seeded from date only on first composition; later changes to date from the caller are not
    // picked up, because remember has no key.
    var text by remember { mutableStateOf(date) }
    var openDialog by remember { mutableStateOf(false) }
    val formatter = DateTimeFormatter.ISO_DATE
    // The picker works with UTC midnight millis
    val initialDate = try {
        LocalDate.parse(text, formatter)
            .atStartOfDay(ZoneOffset.UTC)
            .toInstant()
            .toEpochMilli()
    } catch (_: Exception) {
        null
    }
    // The picker state is remembered, so initialDate only matters on the first composition;
    // reparsing on later recompositions does not move the selection.
    val dateState = rememberDatePickerState(initialSelectedDateMillis = initialDate)

    OutlinedTextField(
        value = text,
        onValueChange = { /* read-only — use picker */ },
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = { openDialog = true }) {
                Icon(Icons.Default.DateRange, contentDescription = "Scegli data")
            }
        },
        singleLine = true,
    )

    // Cancel or dismiss closes the dialog without touching text or calling onDateChanged.
    if (openDialog) {
        AlertDialog(
            onDismissRequest = { openDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val selected = dateState.selectedDateMillis
                    if (selected != null) {
                        // Picker millis are UTC midnight, so whole-day division gives the epoch
                        // day with no time-zone shift: 86_400_000 ms is one day, so 19_723 *
                        // 86_400_000 maps back to 2024-01-01.
                        val d = LocalDate.ofEpochDay(selected / 86_400_000L)
                        text = d.format(formatter)
                        // Called only when a date is selected; OK with no selection just closes
                        // the dialog.
                        onDateChanged(text)
                    }
                    openDialog = false
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { openDialog = false }) { Text("Annulla") }
            },
            title = { Text("Seleziona data") },
            text = {
                Column(Modifier.padding(8.dp)) {
                    DatePicker(state = dateState)
                }
            },
        )
    }
}
