/*
 * Serializable snapshot of a workflow: answered and suggested questions, an optional last answer,
 * and a numeric type.
 */
package io.medrecord.desktop.model.event.workFlow

import kotlinx.serialization.Serializable

/**
 * Only lastAnsweredQuestion has a default, so only it may be missing when decoding.
 */
@Serializable
data class WorkflowEvent(
    val answeredQuestions: List<AnsweredQuestion>,
    val lastAnsweredQuestion: String? = null,
    val suggestedQuestions: List<SuggestedQuestion>,
    val processedWorkflowType: Int
)
