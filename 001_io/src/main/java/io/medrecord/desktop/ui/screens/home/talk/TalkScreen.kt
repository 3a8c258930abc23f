package io.medrecord.desktop.ui.screens.home.talk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.TalkSubScreen
import io.medrecord.desktop.ui.components.AlertBox
import io.medrecord.desktop.viewmodel.AppointmentViewModel
import io.medrecord.desktop.viewmodel.ConversationMappingViewModel
import io.medrecord.desktop.viewmodel.UserViewModel

/**
 * Shows the list, new-talk or report sub-screen chosen by currentTalkSubScreen, and draws the
 * delete alert on top of whichever one is active.
 */
@Composable
fun TalkScreen(
    isOnline: Boolean,
    isRecording: Boolean,
    conversationMappingViewModel: ConversationMappingViewModel,
    appointmentViewModel: AppointmentViewModel,
    userViewModel: UserViewModel,
    maybeStartWebSocket: () -> Unit,
    currentVolumeLevelState: State<Float>
) {
    // Runs on every composition of this screen
    appointmentViewModel.fetchAppointments()

    val groupedAppointments by appointmentViewModel.groupedAppointments.collectAsState()
    val selectedFilterType by appointmentViewModel.selectedFilterType.collectAsState()
    val searchQuery by appointmentViewModel.searchQuery.collectAsState()
    val showAlertBox by appointmentViewModel.showAlertBox.collectAsState()
    val selectedAppointmentIdForDeletion by appointmentViewModel.selectedAppointmentIdForDeletion.collectAsState()

    val currentTalkSubScreen by appointmentViewModel.currentTalkSubScreen.collectAsState()

    val appointmentSummary by appointmentViewModel.appointmentSummary.collectAsState()

    val selectedConversationMapping by conversationMappingViewModel.selectedConversationMapping.collectAsState()
    val conversationMappingList = conversationMappingViewModel.conversationMappingList.collectAsState().value

    when (val subScreen = currentTalkSubScreen) {
        is TalkSubScreen.List -> {
            // Keyed on the sub-screen, so appointments are fetched again each time the list is
            // entered, but not on every recomposition.
            LaunchedEffect(subScreen) {
                appointmentViewModel.fetchAppointments()
            }
            TalkList(
                groupedAppointments = groupedAppointments,
                selectedFilterType = selectedFilterType,
                searchQuery = searchQuery,
                onSearchQueryChange = { query -> appointmentViewModel.updateSearchQuery(query) },
                onDeleteRequested = { id -> appointmentViewModel.onDeleteClicked(id) },
                onFilterChange = { filter -> appointmentViewModel.updateSelectedFilterType(filter) },
                onNavigateToSubScreen = { appointmentViewModel.updateCurrentTalkSubScreen(it) }
            )
        }
        is TalkSubScreen.NewTalk -> {
            // This is called during composition, so it runs on every recomposition while NewTalk
            // is shown, not just once on entry.
            maybeStartWebSocket()
            NewTalkScreen(
                isOnline = isOnline,
                isRecording = isRecording,
                conversationMappingViewModel = conversationMappingViewModel,
                appointmentViewModel = appointmentViewModel,
                userViewModel = userViewModel,
                currentVolumeLevelState = currentVolumeLevelState,
                onNavigateToSubScreen = { appointmentViewModel.updateCurrentTalkSubScreen(it) }
            )
        }
        is TalkSubScreen.TalkReport -> {
            val reportScreen = subScreen
            val appointmentId = reportScreen.appointmentId

            if (appointmentId != null) {
                // Keyed on the id, so data reloads only when a different report is opened, not on
                // recomposition.
                LaunchedEffect(appointmentId) {
                    // Both flags are raised before loading starts, so the report shows its loading
                    // state instead of another appointment's data until the load finishes.
                    appointmentViewModel.appointmentTranscriptPageLoading.value = true
                    appointmentViewModel.appointmentSummaryPageLoading.value = true
                    appointmentViewModel.loadAppointmentData(appointmentId)
                    conversationMappingViewModel.getConversationMappingsByAppointment(appointmentId)
                }
            } else {
                // With no id in the sub-screen, the appointment already held by the view model is
                // used. This runs outside any effect, so it repeats on every recomposition.
                appointmentViewModel.appointment.value?.appointmentId?.let {
                    conversationMappingViewModel.getConversationMappingsByAppointment(it)
                }
            }

            val isAppointmentTranscriptPageLoading = appointmentViewModel.appointmentTranscriptPageLoading.collectAsState().value
            val isAppointmentSummaryPageLoading = appointmentViewModel.appointmentSummaryPageLoading.collectAsState().value
            val appointmentDiarization = appointmentViewModel.appointmentDiarization.collectAsState().value

            TalkReportScreen(
                isAppointmentTranscriptPageLoading = isAppointmentTranscriptPageLoading,
                isAppointmentSummaryPageLoading = isAppointmentSummaryPageLoading,
                appointmentSummary = appointmentSummary,
                diarization = appointmentDiarization,
                selectedConversationMapping = selectedConversationMapping,
                conversationMappingList = conversationMappingList,
                answeredQuestion = appointmentViewModel.answeredQuestion,
                onNavigateHome = {
                    appointmentViewModel.resetNewTalk()
                    conversationMappingViewModel.updateSelectedConversationMapping(false, null, null)
                    appointmentViewModel.updateCurrentTalkSubScreen(TalkSubScreen.List)
                },
                onConversationMappingSelected = { mapping ->
                    val id = appointmentId ?: appointmentViewModel.appointment.value?.appointmentId
                    conversationMappingViewModel.updateSelectedConversationMapping(true, id, mapping)
                    val finalId = appointmentId ?: appointmentViewModel.appointment.value?.appointmentId
                    appointmentViewModel.onRegenerateSummaryForMapping(finalId, mapping) {
                        // The !! throws inside this callback if both the sub-screen id and the
                        // held appointment id are null.
                        conversationMappingViewModel.getConversationMappingsByAppointment(
                            appointmentId ?: appointmentViewModel.appointment.value?.appointmentId!!
                        )
                    }
                }
            )
        }
    }

    // Alert box for delete appointment
    if (showAlertBox && selectedAppointmentIdForDeletion != null) {
        val title = label("delete.appointment.title")
        val description = label("delete.appointment.description")
        val confirmButtonText = label("common.delete")
        // The cancel label goes into the regenerate slot, and onRegenerate only dismisses, so the
        // second button works as Cancel.
        val regenerateButtonText = label("common.cancel")
        // onConfirm uses !! on the selected id. It relies on this block composing only while that
        // id is non-null.
        AlertBox(
            title = title,
            description = description,
            onDismiss = { appointmentViewModel.onDismissAlertBox() },
            confirmButtonText = confirmButtonText,
            onConfirm = { appointmentViewModel.onDeleteConfirmation(selectedAppointmentIdForDeletion!!) },
            regenerateButtonText = regenerateButtonText,
            onRegenerate = { appointmentViewModel.onDismissAlertBox() }
        )
    }
}
