/*
 * Pairs an appointment id with a conversation mapping id for kotlinx serialization.
 */
package io.medrecord.desktop.model.dto.conversationMapping

import kotlinx.serialization.Serializable

@Serializable
data class AssignConversationMappingRequestPayload(
    val appointmentId: String,
    val conversationMappingId: Int,
)
