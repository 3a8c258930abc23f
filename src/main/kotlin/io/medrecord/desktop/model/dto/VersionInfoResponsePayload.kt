/*
 * Carries a version string and download URL; kotlinx serialization requires both fields.
 */
package io.medrecord.desktop.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class VersionInfoResponsePayload(
    val version: String,
    val downloadUrl: String
)
