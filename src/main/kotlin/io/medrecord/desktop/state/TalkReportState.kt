/*
 * Holds one immutable snapshot of a talk report: loading flags for the transcript and summary
 * pages, the summary and diarized transcript, conversation mappings, clients, the appointment date
 * and times, and the audio input choices.
 */
package io.medrecord.desktop.state

import io.medrecord.desktop.model.dto.PersonPayload
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.model.event.summary.SummaryEvent
import io.medrecord.desktop.model.event.transcript.MultipleMessagesEvent
import io.medrecord.desktop.model.event.workFlow.AnsweredQuestion
import javax.sound.sampled.Mixer

/**
 * As a data class it gets generated equals, hashCode and copy, so changing a field means building
 * a new instance with copy; nullable fields such as appointmentSummary and endTime can be absent,
 * while answeredQuestions and mixers are never null.
 */
data class TalkReportState(
    val appointmentTranscriptPageLoading: Boolean,
    val appointmentSummaryPageLoading: Boolean,
    val isSystemAudioIncluded: Boolean,
    val appointmentSummary: SummaryEvent?,
    val appointmentDiarization: MultipleMessagesEvent?,
    val selectedConversationMapping: ConversationMappingPayload?,
    val conversationMappingList: List<ConversationMappingPayload>?,
    val answeredQuestions: List<AnsweredQuestion>,
    val clients: List<PersonPayload>?,
    val selectedClient: PersonPayload?,
    val selectedDate: String,
    val startTime: String,
    val endTime: String?,
    val numberOfParticipants: Int,
    val selectedMicName: String,
    val mixers: List<Mixer.Info>,
)
