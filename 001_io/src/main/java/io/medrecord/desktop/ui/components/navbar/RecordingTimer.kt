package io.medrecord.desktop.ui.components.navbar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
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

    // Keyed on status, so a status change cancels the running loop and restarts this block.
    LaunchedEffect(appointmentStatus) {
        if (appointmentStatus == AppointmentStatus.STARTED) {
            // This loop never exits on its own, so the reset below runs only for statuses other
            // than STARTED. Any other status keeps the count.
            while (true) {
                delay(1000L)
                secondsElapsed++
            }
        }
        if (appointmentStatus == AppointmentStatus.NOT_STARTED) {
            secondsElapsed = 0
        }
    }

    // Hours do not wrap, so 3725 seconds shows 01:02:05 and 100 hours or more shows three digits.
    val hours = secondsElapsed / 3600
    val minutes = (secondsElapsed / 60) % 60
    val seconds = secondsElapsed % 60

    val timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds)

    Box(
        modifier = Modifier.padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = timeText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
