/*
 * Serializable call report carrying an optional summary and conversation map, each left null when
 * its key is missing from decoded input.
 */
package io.medrecord.desktop.model.dto.callReport

import io.medrecord.desktop.model.event.summary.Summary
import kotlinx.serialization.Serializable

@Serializable
data class CallReportPayload(
    val summary: Summary? = null,
    val conversationMap: ConversationMap? = null,
)
