package io.medrecord.desktop.model.dto.appointment

import kotlinx.serialization.Serializable

/** A person on an appointment (patient or doctor); every part is optional. */
@Serializable
data class PatientIntakePersonPayload(
    val firstName: String? = null,
    val lastName: String? = null,
)
