/*
 * Assigns a conversation mapping to an appointment through the view model's use case and stores
 * the returned mapping as the view model's selected one. Failures are reported through app state
 * and logged, not thrown.
 */
package io.medrecord.desktop.viewmodel

import io.medrecord.desktop.handler.handleException
import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.model.dto.BaseResponseDataPayload
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload

class AssignConversationMapping(
    private val conversationMapping: ConversationMappingPayload,
    private val viewModel: ConversationMappingViewModel,
    private val appointmentId: String,
) {
    suspend operator fun invoke() {
        try {
            val conversationMappingId = conversationMapping.id

            // A mapping without an id cannot be assigned, so the call returns silently and leaves
            // the current selection unchanged.
            if (conversationMappingId == null) {
                return
            }

            val response = viewModel.conversationMappingUseCase
                .assignConversationMapping(appointmentId, conversationMappingId)
            viewModel.selectedConversationMapping.value = response.data
        } catch (e: Exception) {
            // Because every exception is caught here, callers never see a failure, and the
            // selection keeps its previous value.
            viewModel.appState.handleException(
                e,
                "Failed to assign conversation mapping",
            )
            LogHelper.logAsync("Error on assigning conversation mapping: $e");
        }
    }
}
