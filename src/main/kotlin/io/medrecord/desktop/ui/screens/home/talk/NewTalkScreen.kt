/*
 * Builds the screen for starting a new talk: a recording panel beside a details panel, both driven
 * by state collected from the appointment, conversation mapping and user view models. On
 * composition it requests the client list and, when online, the mapping list. Picking a mapping
 * while idle and online prepares a new appointment base in the view model. The start action sends
 * the view model's create payload, if one exists, together with the selected mapping id. User
 * actions go back through remembered lambdas that call view model methods or write straight into
 * its mutable state, and the back action resets the talk before returning to the list sub screen.
 */
package io.medrecord.desktop.ui.screens.home.talk

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.TalkSubScreen
import io.medrecord.desktop.state.SessionManager
import io.medrecord.desktop.state.TalkDetailsCallbacks
import io.medrecord.desktop.state.TalkDetailsState
import io.medrecord.desktop.ui.screens.home.talk.container.NewTalkHeaderContainer
import io.medrecord.desktop.ui.screens.home.talk.container.TalkRecordingContainer
import io.medrecord.desktop.ui.screens.home.talk.container.talkDetailsContainer.TalkDetailsContainer
import io.medrecord.desktop.viewmodel.AppointmentViewModel
import io.medrecord.desktop.viewmodel.ConversationMappingViewModel
import io.medrecord.desktop.viewmodel.UserViewModel

import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Navigation happens only through updateCurrentTalkSubScreen, and isOnline and isRecording come
 * from the caller, so the banner and base-preparation effects restart whenever the caller passes
 * new values.
 */
@Composable
fun NewTalkScreen(
    isOnline: Boolean,
    isRecording: Boolean,
    conversationMappingViewModel: ConversationMappingViewModel,
    appointmentViewModel: AppointmentViewModel,
    userViewModel: UserViewModel,
    currentVolumeLevelState: State<Float>,
    updateCurrentTalkSubScreen: (TalkSubScreen) -> Unit,
) {
    // With no user id in the session the client list is not requested, and clientList keeps
    // whatever the view model already holds.
    SessionManager.userId?.let { userViewModel.fetchClientList(it) }
    if (isOnline) {
        // The mapping list is requested in the currently selected UI language and only when
        // online; offline, the screen shows whatever list the view model already has.
        conversationMappingViewModel.fetchConversationMappingList(Labels.selectedLanguage.value.code)
    }
    val conversationMappingList by conversationMappingViewModel.conversationMappingList.collectAsState()
    val clientList by userViewModel.clientList.collectAsState()
    val numberOfParticipants by appointmentViewModel.numberOfParticipants.collectAsState()
    val selectedClient by appointmentViewModel.selectedClient.collectAsState()
    // The start time is zone-aware and is shown in the machine's zone. For example, an instant of
    // 09:00 at UTC+00:00 becomes 11:00 on a machine set to a UTC+02:00 zone.
    val localStartTime: LocalTime =
        appointmentViewModel.startTime.collectAsState().value
            .atZoneSameInstant(ZoneId.systemDefault()).toLocalTime()
    // The end time may be unset; the safe calls keep it null, so the details panel receives a null
    // end time instead of a formatted one.
    val localEndTime: LocalTime? = appointmentViewModel.endTime.collectAsState().value
        ?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalTime()
    val selectedConversationMapping = conversationMappingViewModel.selectedConversationMapping.collectAsState().value
    // Keyed on the selected mapping, so a new appointment base is prepared each time the user
    // picks a different mapping. While recording or offline, a change of mapping does not rebuild
    // the base; a mapping picked offline gets its base when the connection is back, unless a talk
    // has already been created.
    LaunchedEffect(selectedConversationMapping, isOnline) {
        // A null appointmentId means no talk has been created yet; once one exists, later mapping
        // changes never rebuild the base. A null mapping, as after going back, does nothing.
        if (!isRecording && isOnline && appointmentViewModel.appointment.value?.appointmentId == null) {
            selectedConversationMapping?.let {
                appointmentViewModel.prepareNewAppointmentBase(
                    it
                )
            }
        }
    }
    val appointment by appointmentViewModel.appointment.collectAsState()
    val appointmentReportPageLoading by appointmentViewModel.appointmentReportPageLoading.collectAsState()
    val isSystemAudioIncluded by appointmentViewModel.isSystemAudioIncluded.collectAsState()
    val useSameAsSystem by appointmentViewModel.useSameAsSystem.collectAsState()
    val selectedMic by appointmentViewModel.selectedMic.collectAsState()

    // remember keeps the banner flag across recompositions; it is not kept once the screen leaves
    // composition.
    var showBanner by remember { mutableStateOf(false) }

    // This runs again whenever connectivity or recording changes, so a banner the user closed
    // reappears only after one of them changes and the offline-while-recording case holds again.
    // For example, closing it while offline and recording keeps it hidden until the connection
    // returns or recording stops; a later drop during recording shows it again.
    LaunchedEffect(isOnline, isRecording) {
        showBanner = !isOnline && isRecording
    }
    // Main container
    Column(
        modifier = Modifier.fillMaxSize().padding(
            top = 20.dp
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Order matters: the new talk is reset and the mapping selection cleared before switching
        // to the list, so the view model state is reset before the list screen appears. The lambda
        // is remembered on its three inputs, so the header gets the same instance across
        // recompositions.
        NewTalkHeaderContainer(
            onBack = remember(appointmentViewModel, conversationMappingViewModel, updateCurrentTalkSubScreen) {
                {
                    appointmentViewModel.resetNewTalk()
                    conversationMappingViewModel.updateSelectedConversationMapping(false, null, null)
                    updateCurrentTalkSubScreen(TalkSubScreen.List)
                }            }
        )
        Row(
            modifier = Modifier.fillMaxWidth(0.98f).padding(start = 20.dp).padding(top = 20.dp).clip(RoundedCornerShape(12.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            if (showBanner) {
                // The popup is not focusable, so it does not take keyboard focus from the screen
                // underneath. It is aligned to the top center of the Row it is declared in.
                Popup(
                    alignment = Alignment.TopCenter,
                    properties = PopupProperties(focusable = false)
                ) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12))
                            .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f))
                            .padding(10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = "connection.not.available".label(), color = Color.White
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            // Clicking the close icon only clears the local flag; the effect above
                            // sets it again on the next change of connectivity or recording.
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
            // ---------------------- Recording Column --------------------------
            // Weight 3 gives the recording panel the larger share of the row; the details column
            // takes only its own measured width.
            Column(
                modifier = Modifier.background(MaterialTheme.colorScheme.primaryContainer).weight(3f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The start lambda is remembered on the selected mapping, so it reads the current
                // mapping id. It reads the create payload from the view model at click time, and
                // when the payload is null the click does nothing. The mapping callback is keyed
                // on appointment, so it passes the current appointmentId, which is null before a
                // talk has been created. Null entries in answeredQuestion are dropped before the
                // list reaches the panel.
                TalkRecordingContainer(
                    isOnline = isOnline,
                    isRecording = isRecording,
                    onStartAppointment = remember(appointmentViewModel, selectedConversationMapping) {{ if (appointmentViewModel.createAppointmentPayload != null) { appointmentViewModel.onStartAppointment(
                        createAppointmentPayload = appointmentViewModel.createAppointmentPayload!!,
                        selectedConversationMappingId = selectedConversationMapping?.id!!
                    ) } } },
                    onStopAppointment = remember(appointmentViewModel) {{ appointmentViewModel.onStopAppointment() }},
                    onPauseAppointment = remember(appointmentViewModel) {{ appointmentViewModel.onPauseAppointment() }},
                    onContinueAppointment = remember(appointmentViewModel) {{ appointmentViewModel.onContinueAppointment() }},
                    onConversationMappingSelected = remember(conversationMappingViewModel, appointment) {{ conversationMapping ->
                        conversationMappingViewModel.updateSelectedConversationMapping(false, appointment?.appointmentId, conversationMapping)
                    } },
                    appointmentSummaryLoading = appointmentReportPageLoading,
                    appointment = appointment,
                    answeredQuestions = appointmentViewModel.answeredQuestion.filterNotNull(),
                    liveTranscript = appointmentViewModel.liveTranscript,
                    conversationMappingList = conversationMappingList,
                    selectedConversationMapping = selectedConversationMapping,
                    currentVolumeLevelState = currentVolumeLevelState,
                )
            }
            // While the report page is loading, the details column and its spacer are left out.
            // The recording column, the only weighted child, then takes the whole row width.
            if (!appointmentReportPageLoading) {
                Spacer(modifier = Modifier.width(5.dp))
                Column(
                    modifier = Modifier,
                ) {

                    // The state object is rebuilt on every recomposition from the current values.
                    // Times are formatted as 24-hour HH:mm, so 14:05 stays "14:05", 9:30 becomes
                    // "09:30", and an unset end time stays null. The date, time and participant
                    // callbacks write straight into the view model's mutable state, and those
                    // changes come back through the values collected above.
                    TalkDetailsContainer(
                        state = TalkDetailsState(
                            clients = clientList,
                            numberOfParticipants = numberOfParticipants,
                            selectedClient = selectedClient,
                            selectedDate = appointmentViewModel.selectedDate.collectAsState().value,
                            startTime = localStartTime.format(DateTimeFormatter.ofPattern("HH:mm")),
                            endTime = localEndTime?.format(DateTimeFormatter.ofPattern("HH:mm")),
                            isSystemAudioIncluded = isSystemAudioIncluded,
                            isAudioCaptureEnabled = appointmentViewModel.appState.audioCaptureState.isAudioCaptureEnabled,
                            useSameAsSystem = useSameAsSystem,
                            selectedMicName = selectedMic?.name ?: "",
                            mixers = appointmentViewModel.mixers.value,
                        ),
                        callbacks = TalkDetailsCallbacks(
                            onNewClient = remember(appointmentViewModel) { {clientName -> appointmentViewModel.handleNewClient(clientName) } },
                            onIncludeSystemAudioChange = remember(appointmentViewModel) { {included -> appointmentViewModel.updateIsSystemAudioIncluded(included) } },
                            onSelectedDateChange = remember(appointmentViewModel) { {date -> appointmentViewModel.selectedDate.value = date } },
                            onStartTimeChange = remember(appointmentViewModel) { {startTime -> appointmentViewModel.startTime.value = startTime } },
                            onEndTimeChange = remember(appointmentViewModel) { {endTime -> appointmentViewModel.endTime.value = endTime } },
                            onClientSelected = remember(isRecording, appointmentViewModel, appointment) { {if (isRecording) {
                                // While recording, the chosen client is assigned to the existing
                                // appointment by id, together with its display name. When idle,
                                // the choice is only stored as the selected client. The lambda is
                                // keyed on isRecording and appointment, so the branch taken and
                                // the id passed match the current state.
                                appointmentViewModel.onAssignClientToAppointment(appointment?.appointmentId, it.userId, it.name?.text
                                )
                            } else {
                                appointmentViewModel.updateSelectedClient(it)
                            } }},
                            onUseSameAsSystemChange = remember(appointmentViewModel) { {value -> appointmentViewModel.updateUseSameAsSystem(value) } },
                            onMicSelected = remember(appointmentViewModel) { {mic -> appointmentViewModel.updateSelectedMic(mic) } },
                            onNumberOfParticipantsChange = remember(appointmentViewModel) { {count -> appointmentViewModel.numberOfParticipants.value = count } }
                        ),

                    )
                }
            }
        }
    }
}
