/*
 * Bundles four handlers, each defaulting to a no-op, so callers supply only those they need.
 */
package io.medrecord.desktop.state

import io.medrecord.desktop.model.dto.PersonPayload
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload

/**
 * copy() replaces a single handler.
 */
data class TalkReportCallbacks(
    val onNewClient: (String) -> Unit = {},
    val onBack: () -> Unit = {},
    val onClientSelected: (PersonPayload) -> Unit = {},
    val onRegenerateSummaryForMapping: (ConversationMappingPayload) -> Unit = {},
)
