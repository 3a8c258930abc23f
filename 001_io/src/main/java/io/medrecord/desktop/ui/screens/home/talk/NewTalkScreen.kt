package io.medrecord.desktop.ui.screens.home.talk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.TalkSubScreen
import io.medrecord.desktop.model.dto.PersonPayload
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.state.SessionManager
import io.medrecord.desktop.state.TalkDetailsCallbacks
import io.medrecord.desktop.state.TalkDetailsState
import io.medrecord.desktop.ui.screens.home.talk.container.NewTalkHeaderContainer
import io.medrecord.desktop.ui.screens.home.talk.container.TalkRecordingContainer
import io.medrecord.desktop.ui.screens.home.talk.container.talkDetailsContainer.TalkDetailsContainer
import io.medrecord.desktop.viewmodel.AppointmentViewModel
import io.medrecord.desktop.viewmodel.ConversationMappingViewModel
import io.medrecord.desktop.viewmodel.UserViewModel

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun NewTalkScreen(
    isOnline: Boolean,
    isRecording: Boolean,
    conversationMappingViewModel: ConversationMappingViewModel,
    appointViewModel: AppointmentViewModel,
    userViewModel: UserViewModel,
    currentVolumeLevelState: State<Float>,
    updateCurrentSubTalkSubScreen: (TalkSubScreen) -> Unit
) {
    // These fetches sit in the composable body, so they run on every recomposition, not once. With
    // no logged-in user the client list is not requested.
    val userId = SessionManager.getUserId()
    userId?.let { userViewModel.fetchClientList(it) }
    // The mapping list is requested for the currently selected UI language code.
    conversationMappingViewModel.fetchConversationMappingList(Labels.selectedLanguage.value.code)
    val conversationMappingList by conversationMappingViewModel.conversationMappingList.collectAsState()
    val clients by userViewModel.clientList.collectAsState()
    val numberOfParticipants by appointViewModel.numberOfParticipants.collectAsState()
    val selectedClient by appointViewModel.selectedClient.collectAsState()
    // Start time is stored as an OffsetDateTime and shown in the system zone, e.g. 08:00+00:00
    // becomes 10:00 in a UTC+2 zone. It is assumed never null, while the end time may be.
    val localStartTime = appointViewModel.startTime.collectAsState().value
        .atZoneSameInstant(ZoneId.systemDefault()).toLocalTime()
    val localEndTime = appointViewModel.endTime.collectAsState().value?.atZoneSameInstant(ZoneId.systemDefault())
        ?.toLocalTime()
    val selectedMapping = conversationMappingViewModel.selectedConversationMapping.collectAsState().value

    // Reruns whenever the selected mapping changes, but only rebuilds the appointment base while
    // not recording, so switching mapping mid-recording leaves the running appointment untouched.
    // A null selection does nothing.
    LaunchedEffect(selectedMapping) {
        if (!isRecording) {
            selectedMapping?.let {
                appointViewModel.prepareNewAppointmentBase(
                    it
                )
            }
        }
    }

    val appointment by appointViewModel.appointment.collectAsState()
    val appointmentSummaryLoading by appointViewModel.appointmentReportPageLoading.collectAsState()
    val isSystemAudioIncluded by appointViewModel.isSystemAudioIncluded.collectAsState()

    Column(
        Modifier
            .fillMaxSize()
            .padding(top = 20.dp)
    ) {
        // Leaving the screen clears the draft appointment and the mapping selection before
        // switching to the list, so a later visit starts fresh.
        val onBack = remember(appointViewModel, conversationMappingViewModel, updateCurrentSubTalkSubScreen) {
            {
                appointViewModel.resetNewTalk()
                conversationMappingViewModel.updateSelectedConversationMapping(false, null, null)
                updateCurrentSubTalkSubScreen(TalkSubScreen.List)
            }
        }
        NewTalkHeaderContainer(onBack)
        // Width 0.98 with rounded clipping keeps both panels inside a shared rounded frame.
        Row(
            Modifier
                .fillMaxWidth(0.98f)
                .padding(horizontal = 20.dp, vertical = 0.dp)
                .padding(top = 20.dp)
                .clip(RoundedCornerShape(12.dp))
        ) {
            // Weight 3 gives the recording panel the larger share of the row; the details column
            // takes only its own measured width.
            Column(Modifier.background(MaterialTheme.colorScheme.primaryContainer).weight(3f)) {
                // Keyed on selectedMapping so the lambda reads the current mapping id; without the
                // key it would keep the id from the first composition. Nothing happens while
                // createAppointmentPayload is still null, and a null mapping id at that point
                // throws.
                val onStart = remember(appointViewModel, selectedMapping) {
                    {
                        if (appointViewModel.createAppointmentPayload != null) {
                            val integer= selectedMapping?.id
                            appointViewModel.onStartAppointment(
                                appointViewModel.createAppointmentPayload!!,
                                integer!!
                            )
                        }
                    }
                }
                val onStop = remember(appointViewModel) {
                    { appointViewModel.onStopAppointment() }
                }
                val onPause = remember(appointViewModel) {
                    { appointViewModel.onPauseAppointment() }
                }
                // Keyed on selectedMapping for the same reason as onStart; continuing with no
                // mapping selected throws on the non-null assertion.
                val onContinue = remember(appointViewModel, selectedMapping) {
                    {
                        appointViewModel.onContinueAppointment(
                            selectedMapping?.id!!
                        )
                    }
                }
                // Keyed on appointment so the selection is recorded against the current
                // appointmentId, which is null before an appointment exists.
                val onSelectMapping = remember(conversationMappingViewModel, appointment) {
                    { it: ConversationMappingPayload ->
                        conversationMappingViewModel.updateSelectedConversationMapping(
                        false,
                        appointment?.appointmentId,
                        it
                    ) }
                }
                TalkRecordingContainer(
                    isOnline = isOnline,
                    isRecording = isRecording,
                    appointmentReportPageLoading = appointmentSummaryLoading,
                    appointment = appointment,
                    answeredQuestion = appointViewModel.answeredQuestion,
                    currentVolumeLevel = currentVolumeLevelState,
                    conversationMappingList = conversationMappingList,
                    selectedMapping = selectedMapping,
                    liveTranscript = appointViewModel.liveTranscript,
                    onStart = onStart,
                    onStop = onStop,
                    onPause = onPause,
                    onContinue = onContinue,
                    onSelectMapping = onSelectMapping
                )
            }
            Spacer(Modifier.width(5.dp))
            Column {
                // Rebuilt on each recomposition from the collected flows; times are formatted as
                // 24-hour "HH:mm", and the end time stays null when none is set.
                val talkDetailsState = TalkDetailsState(
                    clients = clients,
                    numberOfParticipants = numberOfParticipants,
                    selectedClient = selectedClient,
                    selectedDate = appointViewModel.selectedDate.value,
                    localStartTime = localStartTime.format(DateTimeFormatter.ofPattern("HH:mm")),
                    localEndTime = localEndTime?.format(DateTimeFormatter.ofPattern("HH:mm")),
                    isSystemAudioIncluded = isSystemAudioIncluded
                )
                // Remembered per view model so the callbacks keep a stable identity and do not by
                // themselves force TalkDetailsContainer to recompose.
                val onNewClient = remember(appointViewModel) { appointViewModel::handleNewClient }
                val onSystemAudio = remember(appointViewModel) {appointViewModel::updateIsSystemAudioIncluded}
                // Date, times and participant count are written straight into the view model's
                // state holders, and those new values flow back into talkDetailsState.
                val onDate = remember(appointViewModel) { { it: String -> appointViewModel.selectedDate.value = it } }
                val onStartTime = remember(appointViewModel) { { it: OffsetDateTime -> appointViewModel.startTime.value = it } }
                val onEndTime = remember(appointViewModel) { { it: OffsetDateTime -> appointViewModel.endTime.value = it } }
                val onClient = remember(appointViewModel) {  { it: PersonPayload -> appointViewModel.updateSelectedClient(it) } }
                val onParticipants = remember(appointViewModel) { { it: Int -> appointViewModel.numberOfParticipants.value = it } }
                TalkDetailsContainer(
                    state = talkDetailsState,
                    callbacks = TalkDetailsCallbacks(
                        onNewClient = onNewClient,
                        onSystemAudio = onSystemAudio,
                        onDate = onDate,
                        onStartTime = onStartTime,
                        onEndTime = onEndTime,
                        onClient = onClient,
                        onParticipants = onParticipants
                    )
                )
            }
        }
    }
}
