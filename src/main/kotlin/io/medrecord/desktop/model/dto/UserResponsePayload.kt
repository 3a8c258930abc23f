/*
 * Holds a user record for kotlinx.serialization, with every field nullable and defaulting to null.
 */
package io.medrecord.desktop.model.dto

import io.medrecord.desktop.model.enums.MedRecordRoles
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding accepts input where any key is absent and leaves
 * that field null.
 */
@Serializable
data class UserResponsePayload(
    val id: String? = null,
    val email: String? = null,
    val roles: List<MedRecordRoles>? = null,
    val signInCount: Int? = null,
    val tenantId: String? = null,
    val properties: Map<String, String>? = null
)
