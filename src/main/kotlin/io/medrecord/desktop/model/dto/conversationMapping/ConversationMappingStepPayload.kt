/*
 * Holds one step's serializable data: an id, a value, and lists of question payloads and
 * suggestion strings.
 */
package io.medrecord.desktop.model.dto.conversationMapping

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding still works when a key is missing, and list elements
 * may also be null.
 */
@Serializable
data class ConversationMappingStepPayload(
    val id: String? = null,
    val value: String? = null,
    val questions: List<StepQuestionPayload?>? = null,
    val suggestions: List<String?>? = null,
    )
