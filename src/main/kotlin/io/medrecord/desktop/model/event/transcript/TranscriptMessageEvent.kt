/*
 * Carries one transcript message as a serializable value, with its text, ids, author role, timing,
 * language and face-to-face flag.
 */
package io.medrecord.desktop.model.event.transcript

import kotlinx.serialization.Serializable

/**
 * When decoding, any field without a default, faceToFace included, must be present; the nullable
 * ones fall back to null.
 */
@Serializable
data class TranscriptMessageEvent(
    val messageText: String,
    val messageId: String,
    val callId: String,
    val authorRoleName: String,
    val sentAt: String,
    val start: String? = null,
    val language: String,
    val originalMessageText: String? = null,
    val workflowProcessorData: String? = null,
    val faceToFace: Boolean
)
