/*
 * Serializable batch of transcript messages with an optional appointment name.
 */
package io.medrecord.desktop.model.event.transcript

import kotlinx.serialization.Serializable

/**
 * Null defaults let either key be absent when decoding.
 */
@Serializable
data class MultipleMessagesEvent(
    val transcriptMessages: List<TranscriptMessageWrapper>? = null,
    val appointmentName: String? = null,
)
