/*
 * Wraps each incoming event kind in one sealed hierarchy, so a when over AppointmentEvent must
 * cover summaries, diarized message batches, live transcript messages, workflow updates and
 * reconnects.
 */
package io.medrecord.desktop.model.event

import io.medrecord.desktop.model.event.summary.SummaryEvent
import io.medrecord.desktop.model.event.transcript.MultipleMessagesEvent
import io.medrecord.desktop.model.event.transcript.TranscriptMessageEvent
import io.medrecord.desktop.model.event.workFlow.WorkflowEvent

sealed class AppointmentEvent {
    data class SummaryReceived(val summaryEvent: SummaryEvent) : AppointmentEvent()
    data class DiarizationReceived(val multipleMessagesEvent: MultipleMessagesEvent) : AppointmentEvent()
    data class LiveTranscriptReceived(val transcriptMessageEvent: TranscriptMessageEvent) : AppointmentEvent()
    data class WorkFlowReceived(val workflowEvent: WorkflowEvent): AppointmentEvent()
    /**
     * Carries no payload, so one shared instance stands for every reconnect.
     */
    object ReconnectEventReceived: AppointmentEvent()
}
