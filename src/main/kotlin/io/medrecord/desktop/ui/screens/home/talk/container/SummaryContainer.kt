/*
 * Renders the summary panel of a health talk. While the page is loading, or no summary exists, it
 * shows only a loader. Otherwise it shows a half-width dropdown of conversation mappings above a
 * scrollable list of summary sections. The sections come from the summary's custom summaries,
 * looked up by the selected mapping's summaryFieldName, with hidden-section values filtered out.
 * Each section is drawn as a translated heading followed by its text. Picking a dropdown item
 * passes that mapping straight to onRegenerateSummaryForMapping. The only state the panel keeps is
 * its scroll position.
 */
package io.medrecord.desktop.ui.screens.home.talk.container

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.medrecord.desktop.handler.TranslationManager
import io.medrecord.desktop.model.DropdownOption
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.model.enums.HiddenSectionValues
import io.medrecord.desktop.model.event.summary.SummaryEvent
import io.medrecord.desktop.ui.components.CircularLoader
import io.medrecord.desktop.ui.components.SplitDropdown

import kotlinx.serialization.json.JsonPrimitive

/**
 * Stateless over its inputs: everything shown is derived from the parameters on each
 * recomposition, and selection changes are reported only through the callback.
 */
@Composable
fun SummaryContainer(
    appointmentSummaryPageLoading: Boolean,
    appointmentSummary: SummaryEvent?,
    selectedConversationMapping: ConversationMappingPayload?,
    conversationMappingList: List<ConversationMappingPayload>?,
    onRegenerateSummaryForMapping: (ConversationMappingPayload) -> Unit
) {
    // One scroll state is shared by the content column and the VerticalScrollbar, so the bar
    // tracks the text. Being remembered, the position survives recomposition.
    val summaryScrollState = rememberScrollState()

    // With no selected mapping the lookup uses an empty key. If the summary, its custom summaries
    // or the key is missing, the map is null and no sections are drawn. Each value is stringified
    // and its surrounding quotes trimmed, since a JSON string prints quoted. An entry is kept only
    // when HiddenSectionValues.fromValue finds no match for that text.
    val selectedSummaryMap = appointmentSummary
        ?.summary
        ?.customSummaries
        ?.get(selectedConversationMapping?.summaryFieldName ?: "")
        ?.filterValues { it?.toString()?.trim('"')?.let { key -> HiddenSectionValues.fromValue(key) } == null }

    // The 0.98 height fraction leaves a small strip below the panel.
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.primaryContainer)
            .fillMaxHeight(0.98f)
            .fillMaxWidth()
            .padding()
    ) {
        // Both checks are needed: a finished load with a null summary still shows the loader
        // rather than an empty panel.
        if (!appointmentSummaryPageLoading && appointmentSummary != null) {
            // Top selector
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.5f)
            ) {
                // Mappings without a name are skipped by mapNotNull, and a null list yields an
                // empty dropdown. isSelected marks the appointment's own mapping, not the current
                // choice; the current choice is given by selectedItem as a name, or an empty
                // string.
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
                    onItemSelected = onRegenerateSummaryForMapping
                )
            }

            // Scrollable summary content
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(horizontal = 30.dp)
                    .background(MaterialTheme.colorScheme.primaryContainer)
            ) {
                Column(
                    modifier = Modifier
                        .verticalScroll(summaryScrollState)
                        .fillMaxWidth()
                        .padding(end = 20.dp)
                ) {
                    // Sections appear in the map's iteration order. A JsonPrimitive yields its
                    // unquoted content, while other JSON values such as objects or arrays are
                    // shown as their JSON text.
                    selectedSummaryMap?.forEach { (hl7Code, summaryText) ->
                        val content = when (summaryText) {
                            is JsonPrimitive -> summaryText.content
                            else -> summaryText.toString()
                        }

                        Row(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {

                            Icon(
                                modifier = Modifier.size(20.dp),
                                imageVector = Icons.Default.GridView,
                                contentDescription = "summary section",
                            )
                            Spacer(Modifier.width(5.dp))
                            // The section key is used as a translation key in the health_talk
                            // group to build the heading.
                            Text(
                                modifier = Modifier,
                                text = TranslationManager.get("health_talk", hl7Code),
                                fontSize = 15.sp,
                                style = MaterialTheme.typography.displayMedium,
                            )
                        }
                        Spacer(modifier = Modifier.height(15.dp))
                        Text(
                            modifier = Modifier,
                            text = content,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            style = MaterialTheme.typography.displayMedium,
                        )
                        Spacer(modifier = Modifier.height(25.dp))
                    }
                }

                // The scrollbar sits at the Box's end edge. The column's 20dp end padding keeps
                // text from running under it.
                VerticalScrollbar(
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    adapter = rememberScrollbarAdapter(summaryScrollState)
                )
            }
        } else {
            // Loader view
            CircularLoader()
        }
    }
}
