/*
 * Renders the checklist panel for a conversation mapping inside a tinted column, showing either a
 * loader or the mapping's expandable list depending on isLoading. It only passes its inputs
 * through: ConversationMappingExpandableList receives the possibly null mapping and the answered
 * questions unchanged.
 */
package io.medrecord.desktop.ui.screens.home.talk.container.conversationMapping

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.model.event.workFlow.AnsweredQuestion
import io.medrecord.desktop.ui.components.CircularLoader

/**
 * Checklist tab of the report: the steps and questions of the selected mapping, with the answered
 * ones checked. Shows the loader while loading.
 */
@Composable
fun CheckListContainer(
    isLoading: Boolean,
    answeredQuestions: List<AnsweredQuestion>,
    selectedMapping: ConversationMappingPayload?
) {
    // Fills 98 percent of the available height, which leaves a small gap below the panel, and the
    // full width.
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.primaryContainer)
            .fillMaxHeight(0.98f)
            .fillMaxWidth()
    ) {
        // While loading, the mapping and answers are not shown at all, even if they are already
        // present.
        if (isLoading) {
            CircularLoader()
        } else {
            Column(modifier = Modifier.padding(horizontal = 30.dp, vertical = 10.dp)) {
                ConversationMappingExpandableList(
                    selectedConversationMapping = selectedMapping,
                    answeredQuestions = answeredQuestions
                )
            }
        }
    }
}
