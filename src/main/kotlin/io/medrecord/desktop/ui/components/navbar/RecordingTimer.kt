/*
 * Shows elapsed appointment time as HH:MM:SS and counts up once per second while the status is
 * STARTED. A remembered counter drives recomposition. A LaunchedEffect keyed on the status
 * restarts whenever the status changes, which cancels the previous counting loop.
 */
package io.medrecord.desktop.ui.components.navbar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.medrecord.desktop.model.enums.AppointmentStatus
import kotlinx.coroutines.delay

@Composable
fun RecordingTimer(appointmentStatus: AppointmentStatus?) {
    var secondsElapsed by remember { mutableStateOf(0) }

    LaunchedEffect(appointmentStatus) {
        if (appointmentStatus == AppointmentStatus.STARTED) {
            while (true) {
                delay(1000)
                secondsElapsed++
            }
        }
        // This line is reached only when the status is not STARTED, because the loop above runs
        // until it is cancelled. Any other status, including null, keeps the current count.
        if (appointmentStatus == AppointmentStatus.NOT_STARTED) {
            secondsElapsed = 0
        }
    }

    // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05.
    val hours = secondsElapsed / 3600
    val minutes = (secondsElapsed / 60) % 60
    val seconds = (secondsElapsed % 60)
    val timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds)

    Box(
        modifier = Modifier.padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = timeText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.headlineSmall
        )
    }
}
