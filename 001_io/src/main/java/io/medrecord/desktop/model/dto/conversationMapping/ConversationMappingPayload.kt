package io.medrecord.desktop.model.dto.conversationMapping

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent JSON keys decode fine; equality compares the steps array
 * by reference.
 */
@Serializable
data class ConversationMappingPayload(
    val id: Int? = null,
    val name: String? = null,
    val summaryBlobName: String? = null,
    val summaryFieldName: String? = null,
    val orderNo: Int? = null,
    val isAppointmentCm: Boolean? = null,
    val isDefault: Boolean? = null,
    val steps: Array<ConversationMappingStepPayload?>? = null,
)
