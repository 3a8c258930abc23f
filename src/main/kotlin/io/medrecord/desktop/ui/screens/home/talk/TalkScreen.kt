/*
 * Switches the talk area between three sub-screens, chosen by the appointment view model's current
 * sub-screen flow: the appointment list, a new recording talk and the report for one appointment.
 * Each branch reads view model state flows through collectAsState, so any emission recomposes this
 * function and rebuilds the shown sub-screen. User actions go back to the view models through
 * lambdas. Setting the sub-screen flow is the only way to move between branches. The caller's
 * socket callbacks follow the branches: entering the list stops the socket, and the new talk
 * branch asks to start it. A delete confirmation dialog can sit over whichever branch is showing.
 */
package io.medrecord.desktop.ui.screens.home.talk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.TalkSubScreen
import io.medrecord.desktop.state.SessionManager
import io.medrecord.desktop.state.TalkReportCallbacks
import io.medrecord.desktop.state.TalkReportState
import io.medrecord.desktop.ui.components.AlertBox
import io.medrecord.desktop.viewmodel.AppointmentViewModel
import io.medrecord.desktop.viewmodel.ConversationMappingViewModel
import io.medrecord.desktop.viewmodel.UserViewModel
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Socket control and the volume state come from the caller rather than being owned here; isOnline,
 * isRecording and the volume state are only passed on to the new talk screen.
 */
@Composable
fun TalkScreen(
    isOnline: Boolean,
    isRecording: Boolean,
    conversationMappingViewModel: ConversationMappingViewModel,
    appointmentViewModel: AppointmentViewModel,
    userViewModel: UserViewModel,
    maybeStartWebSocket: () -> Unit,
    currentVolumeLevelState: State<Float>,
    stopWebSocket: () -> Unit,
) {
    // Runs on every composition of this screen
    appointmentViewModel.fetchAppointments()

    // These three values feed only the list branch, but they are collected at the top level, so
    // they stay subscribed whichever sub-screen is shown.
    val appointments by appointmentViewModel.groupedAppointments.collectAsState()
    val type by appointmentViewModel.selectedFilterType.collectAsState()
    val searchQuery by appointmentViewModel.searchQuery.collectAsState()

    val showAlertBox by appointmentViewModel.showAlertBox.collectAsState()
    val selectedAppointmentId by appointmentViewModel.selectedAppointmentIdForDeletion.collectAsState()
    // This value drives the when below; the updateCurrentTalkSubScreen calls made by the children
    // change it, and the next recomposition switches branches.
    val currentSubScreen by appointmentViewModel.currentTalkSubScreen.collectAsState()
    val appointmentSummary by appointmentViewModel.appointmentSummary.collectAsState()
    val selectedConversationMapping by conversationMappingViewModel.selectedConversationMapping.collectAsState()
    val conversationMappingList by conversationMappingViewModel.conversationMappingList.collectAsState()

    // Binding the delegated value to a local val allows the smart cast to TalkReport that exposes
    // appointmentId, since a delegated property cannot be smart cast.
    when (val subScreen = currentSubScreen) {
        is TalkSubScreen.List -> {
            // TalkSubScreen.List is used as a single value, so this key does not change while the
            // list stays open. The effect runs each time the list sub-screen is entered again,
            // which refreshes the appointments after returning from a report or a new talk.
            // It stops the socket first, once per entry rather than on every recomposition.
            LaunchedEffect(subScreen) {
                stopWebSocket()
                appointmentViewModel.fetchAppointments()
            }
            // Each list action goes straight to the appointment view model, and the resulting
            // search, filter and deletion state comes back through the values collected above.
            TalkList(
                appointmentList = appointments,
                selectedFilterType = type,
                searchQuery = searchQuery,
                onSearch = { query ->
                    appointmentViewModel.updateSearchQuery(query)
                },
                onDelete = { appointmentId ->
                    appointmentViewModel.onDeleteClicked(appointmentId)
                },
                onFilterChange = { filterType ->
                    appointmentViewModel.updateSelectedFilterType(filterType)
                },
                updateCurrentTalkSubScreen = { newScreenState ->
                    appointmentViewModel.updateCurrentTalkSubScreen(newScreenState)
                },
            )
        }

        is TalkSubScreen.NewTalk -> {
            // This call sits in the composition body rather than in an effect, so it runs again on
            // every recomposition of this branch.
            maybeStartWebSocket()
            NewTalkScreen(
                isOnline = isOnline,
                isRecording = isRecording,
                conversationMappingViewModel = conversationMappingViewModel,
                appointmentViewModel = appointmentViewModel,
                userViewModel = userViewModel,
                currentVolumeLevelState = currentVolumeLevelState,
                updateCurrentTalkSubScreen = { nextSubScreen ->
                    appointmentViewModel.updateCurrentTalkSubScreen(nextSubScreen)
                },
            )
        }


        is TalkSubScreen.TalkReport -> {
            // A null id means the report sub-screen carries no appointment; the else branch below
            // then uses the appointment currently held by the view model.
            val appointmentId = subScreen.appointmentId
            val clientList by userViewModel.clientList.collectAsState()
            if (appointmentId != null) {
                // Keyed on the id, so this loading runs once when a report opens and again only
                // when a different id arrives. Both loading flags are set to true before
                // loadAppointmentData starts, so the report screen sees both pages as loading from
                // the start.
                LaunchedEffect(appointmentId) {
                    appointmentViewModel.apply {
                        appointmentTranscriptPageLoading.value = true
                        appointmentSummaryPageLoading.value = true
                        loadAppointmentData(appointmentId)
                    }
                    conversationMappingViewModel.getConversationMappingsByAppointment(appointmentId)
                    // Clients are fetched only when SessionManager holds a user id; otherwise the
                    // collected client list keeps whatever it last held.
                    SessionManager.userId?.let { userId ->
                        userViewModel.fetchClientList(userId)
                    }
                }
            } else {
                // This is outside any effect, so while the sub-screen's id is null the mapping
                // fetch repeats on every recomposition of the report.
                appointmentViewModel.appointment.value?.appointmentId?.let { appointmentId ->
                    conversationMappingViewModel.getConversationMappingsByAppointment(appointmentId)
                }
            }

            val isLoadingTranscript by appointmentViewModel.appointmentTranscriptPageLoading.collectAsState()
            val isLoadingSummary by appointmentViewModel.appointmentSummaryPageLoading.collectAsState()
            val hasSystemAudio by appointmentViewModel.isSystemAudioIncluded.collectAsState()
            val selectedMic by appointmentViewModel.selectedMic.collectAsState()
            val diarization by appointmentViewModel.appointmentDiarization.collectAsState()
            // This is not collected as a flow; its null entries are dropped with filterNotNull
            // when the report state is built.
            val answeredQuestion = appointmentViewModel.answeredQuestion
            val selectedClient by appointmentViewModel.selectedClient.collectAsState()
            val date by appointmentViewModel.selectedDate.collectAsState()
            val startTime by appointmentViewModel.startTime.collectAsState()
            val endTime by appointmentViewModel.endTime.collectAsState()
            val numberOfParticipants by appointmentViewModel.numberOfParticipants.collectAsState()

            // The instant is moved into the system zone and only the 24-hour hour and minute are
            // kept. For example, 09:30 at offset +00:00 shown on a machine in a +02:00 zone gives
            // "11:30".
            val startTimeFormatted = startTime
                .atZoneSameInstant(ZoneId.systemDefault())
                .toLocalTime()
                .format(DateTimeFormatter.ofPattern("HH:mm"))
            // The end time can be null, and every step is a safe call, so a missing end reaches
            // the report as null rather than as text.
            val endTimeFormatted = endTime
                ?.atZoneSameInstant(ZoneId.systemDefault())
                ?.toLocalTime()
                ?.format(DateTimeFormatter.ofPattern("HH:mm"))

            // The state is rebuilt from the collected values on each recomposition. In onBack, the
            // talk is reset and the selected mapping cleared before the switch to the list, and
            // that switch triggers the list effect that stops the socket and refetches the
            // appointments. onClientSelected passes the sub-screen's id as it stands, which may be
            // null.
            TalkReportScreen(
                state = TalkReportState(
                    appointmentTranscriptPageLoading = isLoadingTranscript,
                    appointmentSummaryPageLoading = isLoadingSummary,
                    isSystemAudioIncluded = hasSystemAudio,
                    appointmentSummary = appointmentSummary,
                    appointmentDiarization = diarization,
                    selectedConversationMapping = selectedConversationMapping,
                    conversationMappingList = conversationMappingList,
                    answeredQuestions = answeredQuestion.filterNotNull(),
                    clients = clientList,
                    selectedClient = selectedClient,
                    selectedDate = date,
                    startTime = startTimeFormatted,
                    endTime = endTimeFormatted,
                    numberOfParticipants = numberOfParticipants,
                    selectedMicName = selectedMic?.name ?: "",
                    mixers = appointmentViewModel.mixers.value,
                ),
                callbacks = TalkReportCallbacks(
                    onNewClient = { newClient ->
                        appointmentViewModel.handleNewClient(
                            newClient,
                            true
                        )
                    },
                    onBack = {
                        appointmentViewModel.resetNewTalk()
                        conversationMappingViewModel.updateSelectedConversationMapping(false, null, null)
                        appointmentViewModel.updateCurrentTalkSubScreen(TalkSubScreen.List)
                    },
                    onClientSelected = { selClient ->
                        appointmentViewModel.onAssignClientToAppointment(
                            appointmentId,
                            selClient.userId,
                            selClient.name?.text
                        )
                    },
                    onRegenerateSummaryForMapping = { conversationMapping ->
                        val appId = appointmentId
                            ?: appointmentViewModel.appointment.value?.appointmentId
                        conversationMappingViewModel.updateSelectedConversationMapping(
                            isReportPage = true,
                            appointmentId = appId,
                            conversationMapping = conversationMapping,
                        )
                        appointmentViewModel.onRegenerateSummaryForMapping(appId, conversationMapping) {
                            // After regeneration, the mapping list for the same appointment is
                            // reloaded. The id again falls back to the view model's appointment
                            // when the sub-screen holds none.
                            conversationMappingViewModel.getConversationMappingsByAppointment(
                                appointmentId ?: appointmentViewModel.appointment.value?.appointmentId!!
                            )
                        }
                    },
                ),
            )
        }

    }

    // Alert box for delete appointment
    // The dialog needs both the visibility flag and a selected id. The id read during this
    // composition is the one that gets deleted on confirm.
    if (showAlertBox && selectedAppointmentId != null) {
        // Dismissing the dialog and pressing its cancel button both call onDismissAlertBox, so the
        // two close it the same way.
        AlertBox(
            title = label("delete.appointment.title"),
            description = label("delete.appointment.description"),
            onDismiss = { appointmentViewModel.onDismissAlertBox() },
            confirmButtonText = label("common.delete"),
            onConfirm = { appointmentViewModel.onDeleteConfirmation(selectedAppointmentId!!) },
            dismissButtonText = label("common.cancel"),
            onDismissButtonClick = { appointmentViewModel.onDismissAlertBox() },
        )
    }
}
