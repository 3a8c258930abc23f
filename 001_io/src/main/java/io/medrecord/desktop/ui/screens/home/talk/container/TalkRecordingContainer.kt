package io.medrecord.desktop.ui.screens.home.talk.container

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.SignalWifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.model.enums.ButtonStyle
import io.medrecord.desktop.model.event.transcript.TranscriptMessageEvent
import io.medrecord.desktop.model.event.workFlow.AnsweredQuestion
import io.medrecord.desktop.ui.components.CircularLoader
import io.medrecord.desktop.ui.components.CommonButton
import io.medrecord.desktop.ui.screens.home.talk.container.conversationMapping.ConversationMappingContainer

@Composable
fun TalkRecordingContainer(
    isOnline: Boolean,
    isRecording: Boolean,
    appointmentSummaryLoading: Boolean,
    appointment: AppointmentPayload?,
    answeredQuestions: List<AnsweredQuestion>,
    currentVolumeLevelState: State<Float>,
    conversationMappingList: List<ConversationMappingPayload>?,
    selectedConversationMapping: ConversationMappingPayload?,
    liveTranscript: List<TranscriptMessageEvent>,
    onStartAppointment: (() -> Unit)? = {},
    onStopAppointment: (() -> Unit)? = {},
    onPauseAppointment: (() -> Unit)? = {},
    onContinueAppointment: (() -> Unit)? = {},
    onConversationMappingSelected: (ConversationMappingPayload) -> Unit,
) {
    // Banner visible only while recording offline
    var showBanner by remember { mutableStateOf(false) }

    // Keyed on both flags, so the banner is re-derived whenever either changes. A manual dismissal
    // lasts only until the next change: going offline again or restarting recording while offline
    // shows it again.
    LaunchedEffect(isOnline, isRecording) {
        // Going back online or stopping the recording hides the banner without any user action.
        showBanner = !isOnline && isRecording
    }
    Row(
        modifier = Modifier
            .padding(20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.PlayCircle,
            contentDescription = "back",
            modifier = Modifier
                .size(25.dp),
            tint = MaterialTheme.colorScheme.scrim
        )
        Text(
            text = label("talk.recording"),
            modifier = Modifier.padding(start = 10.dp),
            fontSize = 15.sp
        )
        // Takes all remaining width, so the status button sits flush right regardless of label
        // length.
        Spacer(Modifier.weight(1f))
        // The online/offline indicator exists only during recording. When idle, the header shows
        // just the icon and title, pushed left by the weighted spacer.
        if (isRecording) {
            val text = when (isOnline) {
                true -> label("recording.online")
                false -> label("recording.offline")
            }
            val onlineColor = MaterialTheme.colorScheme.onTertiary

            // The button is a status indicator, not an action: onClick is empty and the connection
            // state is conveyed through text, style and icon.
            CommonButton(
                text = text,
                onClick = {},
                fontSize = 12,
                modifier = Modifier.padding(0.dp).height(35.dp).wrapContentWidth(),
                buttonStyle = when (isOnline) {
                    true -> ButtonStyle.Custom
                    false -> ButtonStyle.Secondary
                },
                containerColor = onlineColor
            ) {
                when (isOnline) {
                    true -> {
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = label("recording.online"),
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
                        )
                    }
                    false -> {
                        Icon(
                            imageVector = Icons.Default.SignalWifiOff,
                            contentDescription = label("recording.offline"),
                            modifier = Modifier.size(15.dp),
                            tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
                        )
                    }
                }
            }
        }
    }
    // The Popup renders in its own layer at the top centre of the window, outside the Row layout,
    // so it overlays content instead of pushing the header down.
    if (showBanner) {
        Popup(
            alignment = Alignment.TopCenter,
            properties = PopupProperties(
                focusable = false
            )
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12))
                    .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f))
                    .padding(10.dp)
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        text = label("connection.not.available"),
                        color = Color.White,
                    )
                    Spacer(Modifier.width(10.dp))
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        modifier = Modifier.clickable { showBanner = false },
                        tint = Color.White
                    )
                }
            }
        }
    }
    // While the summary loads, the whole body below the header is replaced by the loader, and the
    // mapping panel and transcript are not composed. Their remembered state is therefore reset
    // when loading finishes.
    if (appointmentSummaryLoading) {
        Column {
            CircularLoader()
        }
    } else {
        Row(
            modifier = Modifier
                .padding(horizontal = 15.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // Left: conversation mappings
            ConversationMappingContainer(
                conversationMappingList = conversationMappingList,
                selectedConversationMapping = selectedConversationMapping,
                answeredQuestions = answeredQuestions,
                onConversationMappingSelected = onConversationMappingSelected
            )

            // Center: Transcript (flexible)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 70.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                // The start/stop/pause/continue callbacks pass through unchanged; their defaults
                // here are no-op lambdas rather than null, so callers omitting them get inert
                // buttons.
                NewTalkContainer(
                    appointment = appointment,
                    liveTranscript = liveTranscript,
                    currentVolumeLevelState = currentVolumeLevelState,
                    onStartAppointment = onStartAppointment,
                    onStopAppointment = onStopAppointment,
                    onPauseAppointment = onPauseAppointment,
                    onContinueAppointment = onContinueAppointment
                )
            }
        }
    }
}
