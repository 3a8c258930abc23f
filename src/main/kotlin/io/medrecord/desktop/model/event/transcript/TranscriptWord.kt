/*
 * Holds one serializable transcript word: its text, a sentAt string and an integer start.
 */
package io.medrecord.desktop.model.event.transcript

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptWord(
    val text: String,
    val sentAt: String,
    val start: Int
)
