/*
 * Renders one appointment as a row with an icon, a clickable column showing the issue and an
 * optional participant count, the start time on the local clock, and an options menu. Data flows
 * one way from the payload. The composable holds no state, and it reports clicks and deletion only
 * through its two callbacks.
 */
package io.medrecord.desktop.ui.screens.home.talk

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import beltara.composeapp.generated.resources.Res
import beltara.composeapp.generated.resources.appointment_icon

import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.ui.components.MoreOptionsMenu

import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.jetbrains.compose.resources.painterResource

/**
 * onItemClick defaults to doing nothing, while onDelete must be supplied and receives the
 * appointment id, which may be null.
 */
@Composable
fun TalkItem(
    appointment: AppointmentPayload,
    onItemClick: (AppointmentPayload) -> Unit = {},
    onDelete: (String?) -> Unit,
) {
    // The padding comes after the background, so the tertiary colour also fills the padded margin.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = MaterialTheme.colorScheme.tertiary)
            .padding(vertical = 8.dp, horizontal = 20.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(
                modifier = Modifier.padding(11.dp)
            ) {
                Image(
                    painter = painterResource(Res.drawable.appointment_icon),
                    contentDescription = label("meetings.redirect"),
                    modifier = Modifier.size(20.dp),
                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface)
                )
            }
            // The weight makes this column take the width left after the icon, time and menu.
            // Because clickable follows padding, the 10dp inset is not clickable, and neither are
            // the icon, time or menu.
            Column(
                modifier = Modifier
                    .weight(1f).padding(10.dp)
                    .clickable { onItemClick(appointment) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A null meetingIssue is shown as a dash.
                Text(
                    text = appointment.meetingIssue ?: "-",
                    fontSize = 15.sp,
                    style = MaterialTheme.typography.displayMedium
                )
                // The participant line is only shown when a count is known
                appointment.numberOfParticipants?.let {
                    // Only counts above one use the plural label, so 3 gives the plural while 1 or
                    // 0 gives the singular.
                    val participants =
                        if (it > 1) label("number.of.participants.persons") else label("number.of.participants.person")
                    Text(
                        text = "${appointment.numberOfParticipants} $participants",
                        style = MaterialTheme.typography.displaySmall,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                    )
                }
            }

            // The instant is kept and moved to the machine's zone, so a start of 09:30 at offset
            // +00:00 shows as 11:30 on a machine at +02:00. HH gives a 24-hour clock.
            val time = appointment.startTime
                ?.atZoneSameInstant(ZoneId.systemDefault())
                ?.toLocalTime()
                ?.format(DateTimeFormatter.ofPattern("HH:mm"))
            // When startTime is null, time is null and the text is blank.
            Text(
                text = time.orEmpty(),
                style = MaterialTheme.typography.displaySmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                modifier = Modifier.padding(top = 10.dp),
            )
            // The menu has a single delete entry, which forwards the appointment id, null
            // included, to the caller's onDelete.
            MoreOptionsMenu(
                items = listOf(label("delete.talk")),
                onDelete = { onDelete(appointment.appointmentId) }
            )
        }
    }
}
