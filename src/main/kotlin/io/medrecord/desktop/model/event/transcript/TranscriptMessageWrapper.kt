/*
 * Pairs a string key with one TranscriptMessage so kotlinx.serialization can encode and decode
 * both together.
 */
package io.medrecord.desktop.model.event.transcript

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptMessageWrapper(
    val key: String,
    val value: TranscriptMessage
)
