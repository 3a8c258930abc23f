/*
 * Maps appointment workflow steps to integer codes. Apart from zero, the codes are powers of two,
 * and 2 is not used.
 */
package io.medrecord.desktop.model.enums

import kotlinx.serialization.Serializable

@Serializable(with = AppointmentStatusTypeSerializer::class)
enum class AppointmentStatusType(val value: Int) {
    NONE(0),
    PENDING_APPROVAL(1),
    PENDING_PATIENT_ACCEPTANCE(4),
    APPROVED(8),
    DECLINED(16),
    INTAKE_IN_PROGRESS(32),
    DIAGNOSE_AND_THERAPY(64),
    FOLLOW_UP(128),
    SELECT_QUESTIONNAIRE(256),
    COMPLETED(512);

    companion object {
        fun fromValue(value: Int): AppointmentStatusType {
            // Any code with no matching entry, such as 2 or 9, falls back to NONE instead of
            // failing.
            return entries.find { it.value == value } ?: NONE
        }
    }
}
