package io.medrecord.desktop.ui.screens.home.talk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.model.event.summary.SummaryEvent
import io.medrecord.desktop.model.event.transcript.MultipleMessagesEvent
import io.medrecord.desktop.model.event.workFlow.AnsweredQuestion
import io.medrecord.desktop.ui.components.HorizontalTabBar
import io.medrecord.desktop.ui.screens.home.talk.container.NewTalkHeaderContainer
import io.medrecord.desktop.ui.screens.home.talk.container.SummaryContainer
import io.medrecord.desktop.ui.screens.home.talk.container.TranscriptContainer
import io.medrecord.desktop.ui.screens.home.talk.container.conversationMapping.CheckListContainer

@Composable
fun TalkReportScreen(
    appointmentTranscriptPageLoading: Boolean,
    appointmentSummaryPageLoading: Boolean,
    appointmentSummary: SummaryEvent?,
    appointmentDiarization: MultipleMessagesEvent?,
    selectedConversationMapping: ConversationMappingPayload?,
    conversationMappingList: List<ConversationMappingPayload>?,
    answeredQuestions: List<AnsweredQuestion>,
    onBack: () -> Unit,
    onRegenerateSummaryForMapping: (ConversationMappingPayload) -> Unit,
) {
    // Starts on index 1, the transcript tab. The index maps to tabTitles order and to the when
    // branches below. remember keeps it across recompositions but resets it when this screen
    // leaves composition.
    var selectedTab by remember { mutableStateOf(1) }

    // The order must match the when indices: 0 report, 1 transcript, 2 checklist. Reordering only
    // here would show each tab's content under another tab's label.
    val tabTitles = listOf(
        label("tab.report"),
        label("tab.transcript"),
        label("tab.checklist")
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .padding(top = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NewTalkHeaderContainer(onBack)

        HorizontalTabBar(
            tabTitles = tabTitles,
            selectedIndex = selectedTab,
            onTabSelected = { selectedTab = it },
        )

        // There is no else branch, so an index outside 0..2 shows only the header and tab bar.
        when (selectedTab) {
            0 -> SummaryContainer(
                isLoading = appointmentSummaryPageLoading,
                summary = appointmentSummary,
                conversationMapping = selectedConversationMapping,
                conversationMappingList = conversationMappingList,
                onRegenerateSummary = onRegenerateSummaryForMapping,
            )

            1 -> TranscriptContainer(
                isLoading = appointmentTranscriptPageLoading,
                diarization = appointmentDiarization,
            )

            // The checklist's loading state follows the transcript flag, not the summary flag.
            2 -> CheckListContainer(
                isLoading = appointmentTranscriptPageLoading,
                answeredQuestions = answeredQuestions,
                conversationMapping = selectedConversationMapping,
            )
        }
    }

}
