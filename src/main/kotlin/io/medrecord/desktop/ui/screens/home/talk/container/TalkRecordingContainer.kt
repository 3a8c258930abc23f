/*
 * Builds the talk-recording screen from its parameters alone, holding no state of its own. It
 * first draws a header row with a title and, only while recording, a connectivity badge. It then
 * shows either a loader, while the appointment summary loads, or a row that pairs the
 * conversation-mapping list with the talk controls. Selection and appointment actions go back to
 * the caller through callbacks, so the caller owns every value shown here. The header and the body
 * are emitted one after the other at the top level, so the caller's parent layout decides how they
 * stack.
 */
package io.medrecord.desktop.ui.screens.home.talk.container

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.SignalWifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.model.enums.ButtonStyle
import io.medrecord.desktop.model.event.transcript.TranscriptMessageEvent
import io.medrecord.desktop.model.event.workFlow.AnsweredQuestion
import io.medrecord.desktop.ui.components.CircularLoader
import io.medrecord.desktop.ui.components.CommonButton
import io.medrecord.desktop.ui.screens.home.talk.container.conversationMapping.ConversationMappingContainer

/**
 * The volume level arrives as a State<Float> and is passed straight on to NewTalkContainer without
 * being read here. This composable never reads it, so volume changes do not depend on it
 * recomposing.
 */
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
    onStartAppointment: () -> Unit = {},
    onStopAppointment: () -> Unit = {},
    onPauseAppointment: () -> Unit = {},
    onContinueAppointment: () -> Unit = {},
    onConversationMappingSelected: (conversationMapping: ConversationMappingPayload) -> Unit,
) {
    // Header
    Row(
        modifier = Modifier.padding(20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        Icon(
            imageVector = Icons.Default.PlayCircle,
            contentDescription = "back",
            modifier = Modifier.size(25.dp),
            tint = MaterialTheme.colorScheme.scrim
        )

        Text(
            text = label("talk.recording"),
            modifier = Modifier.padding(start = 10.dp),
            fontSize = 15.sp,
            style = MaterialTheme.typography.displayMedium
        )

        // The weighted spacer takes up the leftover width of the header row, which pushes the
        // status badge to the far right edge.
        Spacer(modifier = Modifier.weight(1f))

        if (isRecording) {

            // The label key depends only on isOnline. For example, isRecording true and isOnline
            // false shows the "recording.offline" text with the Secondary style.
            val text = if (isOnline) label("recording.online") else label("recording.offline")
            // The button is used only as a status badge, so its click handler does nothing. Online
            // uses the Custom style with an explicit background colour; offline falls back to
            // Secondary.
            CommonButton(
                text = text,
                onClick = { /* No need of onClick here */ },
                size = 12,
                style = if (isOnline) ButtonStyle.Custom else ButtonStyle.Secondary,
                iconTint = MaterialTheme.colorScheme.onTertiary,
                customBackgroundColor = MaterialTheme.colorScheme.onTertiary,
                modifier = Modifier
                    .padding(0.dp)
                    .height(35.dp)
                    .wrapContentWidth(),
            ) {

                // The icon content follows the same isOnline branch as the text and style. The
                // online check icon is 20dp and the offline icon is 15dp, both at 60% alpha of
                // onBackground.
                if (isOnline) {

                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = label("recording.online"),
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onBackground.copy(alpha = .6f)
                    )

                } else {
                    Icon(
                        imageVector = Icons.Default.SignalWifiOff,
                        contentDescription = label("recording.offline"),
                        modifier = Modifier.size(15.dp),
                        tint = MaterialTheme.colorScheme.onBackground.copy(alpha = .6f)
                    )
                }

            }

        }
    }

    // While the summary loads, the loader takes the place of the whole body, including the mapping
    // list. Mapping selection and the appointment controls are therefore unavailable until loading
    // finishes.
    if (appointmentSummaryLoading) {

        // The Column uses an empty Modifier with top-start placement, so the loader sits at the
        // top-left of whatever space the caller gives it.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            CircularLoader()
        }

    } else {

        // The body row fills the width with 15dp horizontal padding and top-aligns its children,
        // so the mapping list and the talk controls start at the same height.
        Row(
            modifier = Modifier
                .padding(horizontal = 15.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {

            //list of conversationMapping section
            ConversationMappingContainer(
                conversationMappingList,
                selectedConversationMapping,
                answeredQuestions,
                onConversationMappingSelected
            )

            // weight(1f) gives this box all the width left over after ConversationMappingContainer
            // is measured. The 70dp top padding drops the centred talk controls below the top of
            // the mapping list.
            Box(
                modifier = Modifier.weight(1.0f).padding(top = 70.dp),
                contentAlignment = Alignment.TopCenter
            ) {

                // The start/stop/pause/continue callbacks pass through unchanged; their defaults
                // here are no-op lambdas rather than null, so callers omitting them get inert
                // buttons.
                // Arguments are passed by position, so the callbacks must stay in the same order
                // as NewTalkContainer's parameters; swapping two callbacks of the same type would
                // still compile but wire the wrong action.
                NewTalkContainer(
                    appointment,
                    liveTranscript,
                    currentVolumeLevelState,
                    onStartAppointment,
                    onStopAppointment,
                    onPauseAppointment,
                    onContinueAppointment
                )
            }
        }
    }
}
