/*
 * Serializable record of a person's name, birth date, gender and managing users, every field
 * optional.
 */
package io.medrecord.desktop.model.dto

import io.medrecord.desktop.model.event.summary.Name
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent.
 */
@Serializable
data class CreateManagedPerson(
    val name: Name? = null,
    val birthDate: String? = null,
    val gender: String? = null,
    val managingUsers: List<String> = emptyList(),
)
