/*
 * Decodes a speech-to-text JSON reply with capitalized keys.
 */
package io.medrecord.desktop.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing DisplayText decodes as null.
 */
@Serializable
data class AzureSTTResponse(
    @SerialName("RecognitionStatus") val recognitionStatus: String,
    @SerialName("DisplayText") val displayText: String? = null
)
