/*
 * Serializable record of one step's id, value, questions and suggestions.
 */
package io.medrecord.desktop.model.dto.conversationMapping

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so missing keys still decode.
 */
@Serializable
data class StepQuestionPayload(
    val id: String? = null,
    val value: String? = null,
    val questions: List<String?>? = null,
    val suggestions: List<String?>? = null
)
