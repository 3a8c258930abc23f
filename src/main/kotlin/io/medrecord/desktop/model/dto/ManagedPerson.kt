/*
 * Serializable person record; decoding fails if id, email or status is missing.
 */
package io.medrecord.desktop.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class ManagedPerson(
    val id: String,
    val email: String,
    val status: String,
)
