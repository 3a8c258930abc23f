/*
 * Wraps any serializable payload under a required top-level data key.
 */
package io.medrecord.desktop.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class BaseResponseDataPayload<T>(
    val data: T,
)
