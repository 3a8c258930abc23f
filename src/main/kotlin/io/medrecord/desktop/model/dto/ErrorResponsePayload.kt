/*
 * Serializable wrapper around an optional error message.
 */
package io.medrecord.desktop.model.dto

import kotlinx.serialization.Serializable

/**
 * The null default covers payloads without a message.
 */
@Serializable
data class ErrorResponsePayload(
    val message: String? = null,
)
