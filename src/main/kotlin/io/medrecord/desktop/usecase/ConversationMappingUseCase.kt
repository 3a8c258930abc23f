/*
 * Forwards conversation-mapping queries and assignments to the repository without adding logic of
 * its own, so results and errors come straight from the repository.
 */
package io.medrecord.desktop.usecase

import io.medrecord.desktop.model.dto.BaseResponseDataPayload
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.repository.ConversationMappingRepository

class ConversationMappingUseCase(
    private val conversationMappingRepository: ConversationMappingRepository
) {
    suspend fun getConversationMappingList(language: String): List<ConversationMappingPayload> =
        conversationMappingRepository.getConversationMappingList(language)

    /**
     * The repository takes the appointment id first and the language second, which is the reverse
     * of this method's parameter order.
     */
    suspend fun getConversationMappingsByAppointment(language: String, appointmentId: String): List<ConversationMappingPayload> =
        conversationMappingRepository.getConversationMappingsByAppointment(appointmentId, language)

    /**
     * A null id is passed to the repository unchanged.
     */
    suspend fun getConversationMappingById(id: Int?, language: String, includeSteps: Boolean): ConversationMappingPayload =
        conversationMappingRepository.getConversationMappingById(id, language, includeSteps)

    /**
     * Returns the repository's wrapped response, not just the mapping payload.
     */
    suspend fun assignConversationMapping(appointmentId: String, conversationMappingId: Int): BaseResponseDataPayload<ConversationMappingPayload> =
        conversationMappingRepository.assignConversationMapping(appointmentId, conversationMappingId)
}
