/*
 * Shows the recording controls for an appointment conversation: a button row chosen by the
 * appointment's status, then a timer, a voice activity animation and, once messages exist, the
 * live transcript. The composable keeps no state of its own. Each button only calls one of the
 * supplied lambdas, so the buttons change only when the caller passes an appointment with a new
 * status. The volume level arrives as a State, so the animation reads it directly.
 */
package io.medrecord.desktop.ui.screens.home.talk.container

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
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
 * Each callback defaults to an empty lambda, so a caller that omits one gets a button that does
 * nothing when clicked.
 */
@Composable
fun NewTalkContainer(
    appointment: AppointmentPayload?,
    liveTranscript: List<TranscriptMessageEvent>,
    currentVolumeLevelState: State<Float>,
    onStartAppointment: () -> Unit = {},
    onStopAppointment: () -> Unit = {},
    onPauseAppointment: () -> Unit = {},
    onContinueAppointment: () -> Unit = {}
) {

    // Centers the timer, animation and transcript horizontally under the button row.
    Column (
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Branches are checked in order. A status other than NOT_STARTED, STARTED or PAUSED
            // matches no branch, so the row stays empty.
            when {
                // A null appointment is treated like one not yet started, so the start button
                // shows before any appointment exists. Testing for null here also lets the later
                // branches read appointment.appointmentStatus without a safe call, because Kotlin
                // smart-casts the parameter to non-null once this branch fails.
                appointment?.appointmentStatus == AppointmentStatus.NOT_STARTED || appointment == null -> {
                    CommonButton(
                        text = label("start.recording"),
                        onClick = onStartAppointment,
                        modifier = Modifier
                            .padding(10.dp)
                            .height(45.dp)
                            .width(350.dp),
                        cornerRadius = 15,
                        style = ButtonStyle.Primary
                    ) {
                        // A null contentDescription makes the icon decorative, and the button text
                        // carries the meaning.
                        Icon(Icons.Filled.Mic, contentDescription = null)
                    }
                }
                // While recording, pause and stop sit side by side. Pause has only vertical
                // padding, so the stop button's 10 dp padding alone sets the gap between them.
                appointment.appointmentStatus == AppointmentStatus.STARTED -> {
                    CommonButton(
                        text = label("pause.recording"),
                        onClick = onPauseAppointment,
                        modifier = Modifier
                            .padding(vertical = 10.dp)
                            .height(45.dp)
                            .width(200.dp),
                        cornerRadius = 15,
                        style = ButtonStyle.Secondary
                    ) {
                        Icon(Icons.Filled.Pause, contentDescription = null)
                    }
                    // Stop uses the Custom style with the theme's errorContainer background, which
                    // sets it apart from the Secondary pause button.
                    CommonButton(
                        text = label("stop.recording"),
                        onClick = onStopAppointment,
                        modifier = Modifier
                            .padding(10.dp)
                            .height(45.dp)
                            .width(200.dp),
                        cornerRadius = 15,
                        style = ButtonStyle.Custom,
                        customBackgroundColor = MaterialTheme.colorScheme.errorContainer,
                        customFontColor = MaterialTheme.colorScheme.onPrimary
                    ) {
                        Icon(Icons.Filled.Stop, contentDescription = null)
                    }
                }
                // The paused state swaps pause for a wider 250 dp resume button and keeps the same
                // stop button as the started state.
                appointment.appointmentStatus == AppointmentStatus.PAUSED -> {
                    CommonButton(
                        text = label("resume.recording"),
                        onClick = onContinueAppointment,
                        modifier = Modifier
                            .padding(vertical = 10.dp)
                            .height(45.dp)
                            .width(250.dp),
                        cornerRadius = 15,
                        style = ButtonStyle.Secondary
                    ) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null)
                    }
                    CommonButton(
                        text = label("stop.recording"),
                        onClick = onStopAppointment,
                        modifier = Modifier
                            .padding(10.dp)
                            .height(45.dp)
                            .width(200.dp),
                        cornerRadius = 15,
                        style = ButtonStyle.Custom,
                        customBackgroundColor = MaterialTheme.colorScheme.errorContainer,
                        customFontColor = MaterialTheme.colorScheme.onPrimary
                    ) {
                        Icon(Icons.Filled.Stop, contentDescription = null)
                    }
                }
            }
        }

        // Pushes the timer down by a tenth of the available height.
        Spacer(modifier = Modifier.fillMaxHeight(0.1F))

        // The timer gets the raw status, null included, and handles each case itself.
        RecordingTimer(appointment?.appointmentStatus)

        // The animation counts as recording only in STARTED. Paused, not started and a null
        // appointment all give false.
        VoiceDetectionAnimation(
            isRecording = appointment?.appointmentStatus == AppointmentStatus.STARTED,
            currentVolumeLevelState = currentVolumeLevelState
        )

        // Leaves out the transcript container entirely until the first message arrives.
        if(liveTranscript.isNotEmpty()) {
            LiveTranscriptContainer(liveTranscript)
        }

    }
}
