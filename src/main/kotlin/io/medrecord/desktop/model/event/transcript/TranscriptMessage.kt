/*
 * Describes one transcript message for kotlinx serialization; every field defaults to null, so any
 * may be absent when decoded.
 */
package io.medrecord.desktop.model.event.transcript

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptMessage(
    val id: String? = null,
    val text: String? = null,
    val language: String? = null,
    val sentAt: String? = null,
    val start: Int? = null,
    val isBookmark: Boolean? = null,
    val words: List<TranscriptWord>? = null
)
