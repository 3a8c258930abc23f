package io.medrecord.desktop.viewmodel

import io.medrecord.desktop.handler.handleException
import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.model.event.summary.SummaryEvent

/**
 * Regenerates the call-report summary for a single conversation mapping
 * in the selected language, applies the returned summary through
 * [AppointmentViewModel.updateAppointmentSummary] and refreshes the
 * conversation mapping list.
 *
 * Failures are logged and passed to [handleException].
 */
suspend fun AppointmentViewModel.regenerateSummaryForMapping(
    appointmentId: String?,
    conversationMappingPayload: ConversationMappingPayload,
    updateConversationMappingList: () -> Unit,
) {
    try {
        // Returning here leaves the loading flag untouched.
        if (appointmentId == null) return
        appointmentSummaryPageLoading.value = true

        // A null mapping id throws here and is reported through the catch below.
        val result = appointmentUseCase.regenerateSummaryForConversationMapping(
            appointmentId,
            Labels.selectedLanguage.value.code,
            conversationMappingPayload.id!!,
        )

        // When no summary comes back, nothing is applied, and the loading flag is reset all the same.
        result?.summary?.let { summary ->
            updateAppointmentSummary(SummaryEvent(summary, summary.appointmentName))
            updateConversationMappingList()
        }
        appointmentSummaryPageLoading.value = false
    } catch (e: Exception) {
        // Errors are logged before handling; the loading flag is reset on failure too.
        LogHelper.logAsync("Regenerate summary error: $e")
        handleException(appState, e, "error.regenerate.summary")
        appointmentSummaryPageLoading.value = false
    }
}
