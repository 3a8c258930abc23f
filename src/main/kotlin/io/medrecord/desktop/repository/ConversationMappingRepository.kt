/*
 * Forwards conversation-mapping lookups and assignment to ConversationMappingApiService, returning
 * each service result unchanged. Every method is a suspend call, and the lookups take a language
 * string.
 */
package io.medrecord.desktop.repository

import io.medrecord.desktop.api.ConversationMappingApiService
import io.medrecord.desktop.model.dto.BaseResponseDataPayload
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload

class ConversationMappingRepository(
    private val apiService: ConversationMappingApiService
) {
    /**
     * Lists the mappings for one language, as the service returns them.
     */
    suspend fun getConversationMappingList(language: String): List<ConversationMappingPayload> =
        apiService.getConversationMappingList(language)

    /**
     * Parameter order differs from the service call. Here appointmentId comes first, but language
     * is passed first there.
     */
    suspend fun getConversationMappingsByAppointment(
        appointmentId: String,
        language: String
    ): List<ConversationMappingPayload> =
        apiService.getConversationMappingsByAppointment(language, appointmentId)

    /**
     * The id is nullable and passed on as is, so the service decides what a null id yields.
     * includeSteps is forwarded unchanged.
     */
    suspend fun getConversationMappingById(
        id: Int?,
        language: String,
        includeSteps: Boolean
    ): ConversationMappingPayload = apiService.getConversationMappingById(id, language, includeSteps)

    /**
     * Returns the service's wrapped response payload rather than the bare mapping.
     */
    suspend fun assignConversationMapping(
        appointmentId: String, conversationMappingId: Int
    ): BaseResponseDataPayload<ConversationMappingPayload> =
        apiService.assignConversationMapping(appointmentId, conversationMappingId)
}
