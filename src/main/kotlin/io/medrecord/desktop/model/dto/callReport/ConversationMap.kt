/*
 * Holds four lists of ConversationMapEntity items, read from and written to the JSON keys
 * SubjectiveSymptoms, ObjectiveSymptoms, Assessment and Plan.
 */
package io.medrecord.desktop.model.dto.callReport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so input missing any of these keys still decodes.
 */
@Serializable
data class ConversationMap(
    @SerialName("SubjectiveSymptoms")
    val subjectiveSymptoms: List<ConversationMapEntity> = emptyList(),
    @SerialName("ObjectiveSymptoms")
    val objectiveSymptoms: List<ConversationMapEntity> = emptyList(),
    @SerialName("Assessment")
    val assessment: List<ConversationMapEntity> = emptyList(),
    @SerialName("Plan")
    val plan: List<ConversationMapEntity> = emptyList(),
)
