/*
 * Callback contract for appointment session events: summaries, diarized message batches, live
 * transcript messages, workflow updates and reconnects.
 */
package io.medrecord.desktop.handler

import io.medrecord.desktop.model.event.summary.SummaryEvent
import io.medrecord.desktop.model.event.transcript.MultipleMessagesEvent
import io.medrecord.desktop.model.event.transcript.TranscriptMessageEvent
import io.medrecord.desktop.model.event.workFlow.WorkflowEvent

interface AppointmentEventListener {
    fun onSummaryReceived(event: SummaryEvent)
    fun onDiarizationReceived(event: MultipleMessagesEvent)
    fun onLiveTranscriptReceived(event: TranscriptMessageEvent)
    fun onWorkFlowReceived(event: WorkflowEvent)
    /**
     * It carries no event, so implementers get no reconnect details.
     */
    fun onReconnectEventReceived()
}
