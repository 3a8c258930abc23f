package io.medrecord.desktop.model.dto.conversationMapping

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent JSON keys decode fine; equal payloads compare equal,
 * steps included, so refetching the same list emits nothing new.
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
    val steps: List<ConversationMappingStepPayload?>? = null,
)
