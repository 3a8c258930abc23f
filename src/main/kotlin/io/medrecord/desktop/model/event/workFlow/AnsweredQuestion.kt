/*
 * Holds an id and the patient's answer text as a kotlinx-serializable value type.
 */
package io.medrecord.desktop.model.event.workFlow

import kotlinx.serialization.Serializable

@Serializable
data class AnsweredQuestion(val id: String, val patientAnswer: String)
