package io.medrecord.desktop.ui.screens.home.talk.container.conversationMapping

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.medrecord.desktop.model.DropdownOption
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.model.event.workFlow.AnsweredQuestion
import io.medrecord.desktop.ui.components.SplitDropdown

/**
 * Mapping picker with the steps and questions of the selected mapping below it. Stateless: a pick
 * goes to onConversationMappingSelected, and the selection shown is the one the caller passes back.
 */
@Composable
fun ConversationMappingContainer(
    conversationMappingList: List<ConversationMappingPayload>?,
    selectedConversationMapping: ConversationMappingPayload?,
    answeredQuestions: List<AnsweredQuestion>,
    onConversationMappingSelected: (ConversationMappingPayload) -> Unit
) {
    // Takes a fixed share of the row, so the weighted talk area beside it keeps the rest.
    Column(
        modifier = Modifier.fillMaxWidth(0.35f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Mappings without a name are left out of the dropdown; the mapping itself is the option
        // value, so a pick hands the whole mapping on.
        SplitDropdown(
            items = conversationMappingList?.mapNotNull { mapping ->
                mapping.name?.let { name ->
                    DropdownOption(
                        value = mapping,
                        label = name,
                        isSelected = mapping.isAppointmentCm
                    )
                }
            } ?: emptyList(),
            selectedItem = selectedConversationMapping?.name ?: "",
            modifier = Modifier.fillMaxWidth(),
            onItemSelected = onConversationMappingSelected
        )

        // The 16dp inset sets the list off from the full-width dropdown above it.
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Fed the same selection as the dropdown, so the list always belongs to the mapping
            // whose name the dropdown shows.
            ConversationMappingExpandableList(
                selectedConversationMapping = selectedConversationMapping,
                answeredQuestions = answeredQuestions
            )
        }
    }
}
