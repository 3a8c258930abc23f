package io.medrecord.desktop.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId

@Composable
fun TimePickerField(
    label: String,
    time: String?,
    onTimeChanged: (OffsetDateTime) -> Unit,
    modifier: Modifier = Modifier
) {
    // Seeded once from the initial text; later changes to time are not picked up because remember
    // has no key.
    var hours by remember { mutableStateOf(time?.substringBefore(":") ?: "") }
    var minutes by remember { mutableStateOf(time?.substringAfter(":") ?: "") }

    val timeText = "$hours:$minutes"

    OutlinedTextField(
        value = timeText,
        onValueChange = { newText ->
            val parts = newText.split(":")
            if (parts.size == 2) {
                // Each side keeps at most its first two characters before non-digits are dropped,
                // so "1a2" becomes "1".
                val h = parts[0].take(2).filter { it.isDigit() }
                val m = parts[1].take(2).filter { it.isDigit() }

                hours = h
                minutes = m

                // Out-of-range values such as 25:00 make LocalTime.of throw; the exception is
                // swallowed, so the typed text stays but no callback fires.
                if (h.isNotEmpty() && m.isNotEmpty()) {
                    try {
                        val hour = h.toInt()
                        val minute = m.toInt()
                        val now = LocalDate.now()
                        val zoneId = ZoneId.systemDefault()
                        // The date is always today, and the offset is the system zone's current
                        // one, not the offset in force at the chosen time, which can differ across
                        // a DST change.
                        val offsetDateTime = OffsetDateTime.of(
                            now,
                            LocalTime.of(hour, minute),
                            zoneId.rules.getOffset(Instant.now())
                        )
                        onTimeChanged(offsetDateTime)
                    } catch (e: Exception) {
                        // Ignore invalid values
                    }
                }
            }
        },
        label = { Text(label, fontSize = 14.sp) },
        trailingIcon = { Icon(Icons.Default.AccessTime, contentDescription = null) },
        modifier = modifier,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
}
