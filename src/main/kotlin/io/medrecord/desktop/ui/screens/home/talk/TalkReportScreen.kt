/*
 * Shows a finished talk's report: a header with a back action, then a row holding a tabbed content
 * column and a talk details sidebar. The screen keeps no data of its own. The tab index is the
 * only local state. Every value is read from TalkReportState, and every action is passed on to
 * TalkReportCallbacks. Changing the tab swaps which container reads the state, and the sidebar's
 * state object is rebuilt from the report state each time the screen recomposes.
 */
package io.medrecord.desktop.ui.screens.home.talk

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.state.TalkDetailsCallbacks
import io.medrecord.desktop.state.TalkDetailsState
import io.medrecord.desktop.state.TalkReportCallbacks
import io.medrecord.desktop.state.TalkReportState
import io.medrecord.desktop.ui.components.HorizontalTabBar
import io.medrecord.desktop.ui.screens.home.talk.container.NewTalkHeaderContainer
import io.medrecord.desktop.ui.screens.home.talk.container.SummaryContainer
import io.medrecord.desktop.ui.screens.home.talk.container.TranscriptContainer
import io.medrecord.desktop.ui.screens.home.talk.container.conversationMapping.CheckListContainer
import io.medrecord.desktop.ui.screens.home.talk.container.talkDetailsContainer.TalkDetailsContainer

/**
 * Report view with three tabs on the left and a talk details sidebar on the right. The sidebar's
 * client selection is enabled only while no client is selected; its details are read-only on this
 * screen.
 */
@Composable
fun TalkReportScreen(
    state: TalkReportState,
    callbacks: TalkReportCallbacks
) {
    // Starts at 1, so the transcript tab (the second label) opens first rather than the report
    // tab. remember keeps the choice across recompositions, but it goes back to 1 whenever the
    // screen leaves composition.
    var selectedTabIndex by remember { mutableStateOf(1) }

    // TAB NAVIGATION
    val tabs = listOf(
        label("tab.report"),
        label("tab.transcript"),
        label("tab.checklist")
    )

    // The 20dp side padding and 30dp top padding apply to both the header and the row below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .padding(top = 30.dp)
    ) {
        // The lambda calls callbacks.onBack only when the header fires it.
        NewTalkHeaderContainer(
            onBack = { callbacks.onBack() }
        )

        // Row measures the sidebar first because it has no weight, so the main column's weight of
        // 1f gives it all the width that is left, minus its 16dp end gap.
        Row(modifier = Modifier.fillMaxSize()) {

            // ===== MAIN CONTENT =====
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 16.dp)
            ) {

                // Tab positions follow the order of the tabs list, so index 0 is the report, 1 is
                // the transcript and 2 is the checklist.
                HorizontalTabBar(
                    tabs = tabs,
                    selectedIndex = selectedTabIndex,
                    onSelect = { selectedTabIndex = it }
                )

                // The when has no else branch, so an index outside 0 to 2 would show the tab bar
                // with nothing beneath it.
                when (selectedTabIndex) {

                    0 -> {
                        // This is the only tab given an action. It receives both the selected
                        // mapping and the full mapping list, along with the regenerate callback.
                        SummaryContainer(
                            appointmentSummaryPageLoading = state.appointmentSummaryPageLoading,
                            appointmentSummary = state.appointmentSummary,
                            selectedConversationMapping = state.selectedConversationMapping,
                            conversationMappingList = state.conversationMappingList,
                            onRegenerateSummaryForMapping = callbacks.onRegenerateSummaryForMapping
                        )
                    }

                    1 -> {
                        // The transcript and checklist tabs share
                        // appointmentTranscriptPageLoading, so one flag controls the loading
                        // display of both.
                        TranscriptContainer(
                            reportPageLoading = state.appointmentTranscriptPageLoading,
                            appointmentDiarization = state.appointmentDiarization
                        )
                    }

                    2 -> {
                        // The answers come paired with the same selected mapping that the summary
                        // tab receives.
                        CheckListContainer(
                            isLoading = state.appointmentTranscriptPageLoading,
                            answeredQuestions = state.answeredQuestions,
                            selectedMapping = state.selectedConversationMapping
                        )
                    }
                }
            }

            // ===== TALK DETAILS SIDEBAR =====
            TalkDetailsContainer(
                state = TalkDetailsState(
                    isClientSelectionEnabled = state.selectedClient == null,
                    isTalkDetailsEditable = false,
                    clients = state.clients,
                    numberOfParticipants = state.numberOfParticipants,
                    selectedClient = state.selectedClient,
                    selectedDate = state.selectedDate,
                    startTime = state.startTime,
                    endTime = state.endTime,
                    isAudioCaptureEnabled = false,
                    selectedMicName = state.selectedMicName,
                    mixers = state.mixers,
                    isSystemAudioIncluded = state.isSystemAudioIncluded
                ),
                callbacks = TalkDetailsCallbacks(
                    onNewClient = callbacks.onNewClient,
                    onClientSelected = callbacks.onClientSelected
                )
            )
        }
    }
}
