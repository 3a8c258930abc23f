/*
 * A serializable appointment response that groups the appointment, patient, doctor, summary,
 * access key and file data, all optional.
 */
package io.medrecord.desktop.model.dto.appointment

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so input that lacks any of these keys still deserializes; patient
 * and doctor share one payload type.
 */
@Serializable
data class AppointmentResponsePayload(
    val appointmentDetails: AppointmentPayload? = null,
    val patientDetails: PatientIntakePersonPayload? = null,
    val doctorDetails: PatientIntakePersonPayload? = null,
    val aiSummary: String? = null,
    val appointmentAccessKey: String? = null,
    val appointmentFiles: AppointmentFilesPayload? = null,
)
