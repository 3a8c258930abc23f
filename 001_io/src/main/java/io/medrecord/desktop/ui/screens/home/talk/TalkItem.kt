package io.medrecord.desktop.ui.screens.home.talk

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp

import beltara.composeapp.generated.resources.Res
import beltara.composeapp.generated.resources.appointment_icon

import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.ui.components.MoreOptionsMenu

import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.jetbrains.compose.resources.painterResource

@Composable
fun TalkItem(
    appointment: AppointmentPayload,
    onItemClick: (AppointmentPayload) -> Unit = {},
    onDelete: (String) -> Unit
) {
    // Padding comes before background, so the 20dp side margins stay unpainted.
    Row(modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 20.dp)
        .background(MaterialTheme.colorScheme.tertiary),
        verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier.padding(11.dp)
        ) {
            Image(
                painterResource(Res.drawable.appointment_icon),
                label("meetings.redirect"),
                modifier = Modifier
                    .size(20.dp),
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface)
            )
        }
        // The weight gives this column all leftover width, which pushes the time and menu to the
        // right edge. Padding comes before clickable, so the 10dp margin does not respond to
        // clicks.
        Column(
            modifier = Modifier.weight(1f)
                .padding(10.dp)
                .clickable { onItemClick.invoke(appointment) }
        ) {
            Text(text = appointment.meetingIssue?:"-")
            appointment.numberOfParticipants?.let {
                // Counts above 1 take the plural label, so 0 and 1 both use the singular "person"
                // label.
                Text(text = "${appointment.numberOfParticipants} ${if (it > 1) label("number.of.participants.persons") else label("number.of.participants.person") }")
            }
        }
        // The start time is moved to the same instant in the system zone before formatting, so
        // 09:30+00:00 shows as 11:30 on a UTC+2 machine.
        Text(
            text = appointment.startTime?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalTime()
                ?.format(DateTimeFormatter.ofPattern("HH:mm")).toString(),
            modifier = Modifier.padding(top = 10.dp)
        )
        // The menu's only entry deletes this appointment by its appointmentId.
        MoreOptionsMenu(
            listOf(label("delete.talk")),
            { onDelete.invoke(appointment.appointmentId) },
        )
    }
    // The spacer sits outside the Row, so the parent layout places the 20dp gap after each item.
    Spacer(modifier = Modifier.height(20.dp))
}
