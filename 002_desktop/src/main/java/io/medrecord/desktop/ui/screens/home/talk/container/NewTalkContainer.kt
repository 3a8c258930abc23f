package io.medrecord.desktop.ui.screens.home.talk.container

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.model.enums.AppointmentStatus
import io.medrecord.desktop.model.enums.ButtonStyle
import io.medrecord.desktop.model.event.transcript.TranscriptMessageEvent
import io.medrecord.desktop.ui.components.CommonButton
import io.medrecord.desktop.ui.components.navbar.RecordingTimer
import io.medrecord.desktop.ui.components.navbar.VoiceDetectionAnimation

/**
 * Shows the recording controls for the appointment's current status, then the timer, the voice
 * animation and any live transcript.
 */
@Composable
fun NewTalkContainer(
    appointment: AppointmentPayload?,
    liveTranscript: MutableList<TranscriptMessageEvent>,
    currentVolumeLevelState: State<Float>,
    onStartAppointment: () -> Unit = {},
    onStopAppointment: () -> Unit = {},
    onPauseAppointment: () -> Unit = {},
    onContinueAppointment: () -> Unit = {},
) {

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The null check must stay: when appointment is null, the safe call yields null, which
            // never equals NOT_STARTED, so without it no appointment would show no button at all.
            // Null and NOT_STARTED both offer only the start button.
            if (appointment?.appointmentStatus == AppointmentStatus.NOT_STARTED || appointment == null) {
                CommonButton(
                    label = label("start.recording"),
                    onClick = { onStartAppointment() },
                    modifier = Modifier
                        .padding(10.dp)

                        .height(45.dp)
                        .width(350.dp)
                    ,
                    elevation = 15,
                    buttonStyle = ButtonStyle.Primary,
                ) { }
            } else {
                // Here appointment is smart-cast to non-null. Any status other than STARTED or
                // PAUSED leaves this row empty, so neither start, pause nor stop is offered.
                if (appointment.appointmentStatus == AppointmentStatus.STARTED) {
                    FlowRow(modifier = Modifier.fillMaxWidth(0.7f), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        CommonButton(
                            label = label("pause.recording"),
                            onClick = { onPauseAppointment() },
                            modifier = Modifier
                                .padding(vertical = 10.dp)
                                .height(45.dp)
                                .weight(1f),
                            elevation = 15,
                            buttonStyle = ButtonStyle.Secondary,
                        ) { }
                        // Stop is offered in both STARTED and PAUSED, so an appointment can end
                        // without being resumed first.
                        CommonButton(
                            label = label("stop.recording"),
                            onClick = { onStopAppointment() },
                            modifier = Modifier
                                .padding(10.dp)
                                .height(45.dp)
                                .weight(1f),
                            elevation = 15,
                            buttonStyle = ButtonStyle.Custom,
                            bg = MaterialTheme.colorScheme.errorContainer,
                            fg = MaterialTheme.colorScheme.onPrimary
                        ) { }
                    }
                } else if (appointment.appointmentStatus == AppointmentStatus.PAUSED) {
                    Row(modifier = Modifier.fillMaxWidth(0.7f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top ) {
                        CommonButton(
                            label = label("resume.recording"),
                            onClick = { onContinueAppointment() },
                            modifier = Modifier
                                .padding(vertical = 10.dp)
                                .height(45.dp)
                                .weight(1f)
                            ,
                            elevation = 15,
                            buttonStyle = ButtonStyle.Secondary,
                        ) { }
                        CommonButton(
                            label = label("stop.recording"),
                            onClick = { onStopAppointment() },
                            modifier = Modifier
                                .padding(10.dp)
                                .height(45.dp)
                                .weight(1f),
                            elevation = 15,
                            buttonStyle = ButtonStyle.Custom,
                            bg = MaterialTheme.colorScheme.errorContainer,
                            fg = MaterialTheme.colorScheme.onPrimary
                        ) { }
                    }
                }
            }
        }
        // This takes 10% of the parent's maximum height, so the gap grows with the window rather
        // than staying fixed.
        Spacer(modifier = Modifier.fillMaxHeight(0.1f))
        // This receives null when there is no appointment, so RecordingTimer must handle a missing
        // status.
        RecordingTimer(appointment?.appointmentStatus)
        // The animation is active only while STARTED. PAUSED, NOT_STARTED and a null appointment
        // all pass false.
        VoiceDetectionAnimation(appointment?.appointmentStatus == AppointmentStatus.STARTED, currentVolumeLevelState)
        // The emptiness check reads the list during composition. A plain MutableList is not
        // observed by Compose, so new messages appear only if the caller passes a snapshot-backed
        // list or recomposes some other way.
        if (liveTranscript.isNotEmpty()) {
            LiveTranscriptContainer(liveTranscript)
        }
    }
}
