/*
 * Carries one summary record as a serializable value: several free-text summary kinds, raw custom
 * summaries, two transcripts, patient and doctor details and string maps, all optional.
 */
package io.medrecord.desktop.model.event.summary

import io.medrecord.desktop.model.event.transcript.TranscriptMessageWrapper
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property is nullable and defaults to null, so decoding accepts input that omits any key or
 * sets it to null; customSummaries keeps inner values as raw JsonElement, undecoded.
 */
@Serializable
data class Summary(
    val appointmentName: String? = null,
    val summary: String? = null,
    val manualSummary: String? = null,
    val soepSummary: String? = null,
    val intakeWorkflowSummary: String? = null,
    val diagnosisWorkflowSummary: String? = null,
    val treatmentWorkflowSummary: String? = null,
    val progressWorkflowSummary: String? = null,
    val evaluationWorkflowSummary: String? = null,
    val arqWorkflowSummary: String? = null,
    val customSummaries: Map<String, Map<String, JsonElement>>? = null,
    val transcript: List<TranscriptMessageWrapper>? = null,
    val transcriptWithRoles: List<TranscriptMessageWrapper>? = null,
    val patientDetails: PatientDetails? = null,
    val doctorDetails: DoctorDetails? = null,
    val qnrSummaries: List<String>? = null,
    val conversationMap: Map<String, String>? = null,
    val cmFacts: Map<String, String>? = null
)
