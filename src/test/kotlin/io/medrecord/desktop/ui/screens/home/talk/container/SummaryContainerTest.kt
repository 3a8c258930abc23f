/*
 * Renders SummaryContainer for one selected mapping and checks which summary entries reach the
 * screen. The summary holds sections under two field names, and only entries under the selected
 * mapping's summaryFieldName are shown. Within that section, entries whose values are the two
 * placeholder phrases used here are hidden, together with their keys.
 */
package io.medrecord.desktop.ui.screens.home.talk.container

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.model.event.summary.Summary
import io.medrecord.desktop.model.event.summary.SummaryEvent
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class SummaryContainerTest {
    @Test
    fun showsTheSelectedMappingsSectionsExceptThoseNotMentioned() = runComposeUiTest {
        val intake = ConversationMappingPayload(id = 1, name = "Intake", summaryFieldName = "intake")
        val summary = Summary(
            customSummaries = mapOf(
                "intake" to mapOf(
                    "complaint" to JsonPrimitive("Headache"),
                    "history" to JsonPrimitive("Not mentioned"),
                    "plan" to JsonPrimitive("Niet besproken."),
                ),
                "soep" to mapOf("subjective" to JsonPrimitive("Tired")),
            )
        )
        setContent {
            MaterialTheme { SummaryContainer(false, SummaryEvent(summary), intake, listOf(intake)) {} }
        }

        onNodeWithText("complaint").assertExists()
        onNodeWithText("Headache").assertExists()
        // Neither the placeholder entries of the selected section nor the unselected soep section
        // may appear, whether as key or as value.
        listOf("history", "Not mentioned", "plan", "Niet besproken.", "subjective", "Tired")
            .forEach { onNodeWithText(it).assertDoesNotExist() }
    }
}
