package io.medrecord.desktop.model.dto.appointment

import kotlinx.serialization.Serializable

/**
 * JSON payload for an appointment's files summary and related file ID references.
 */
@Serializable
data class AppointmentFilesPayload(
    val filesSummary: String? = null,
    val relatedFileIds: List<String>? = null,
)
