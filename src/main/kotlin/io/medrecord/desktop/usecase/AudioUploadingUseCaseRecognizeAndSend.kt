/*
 * Turns an audio clip into a transcript message for an appointment. The bytes go to speech
 * recognition, the text is escaped into a hand-built JSON body, and that body is sent to the
 * transcript destination.
 */
package io.medrecord.desktop.usecase

import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.i18n.Labels

import java.time.Instant
import java.util.UUID

suspend fun AudioUploadingUseCase.recognizeAndSend(audio: ByteArray, appointmentId: UUID) {
    try {
        // The locale joins the language code and country code with a hyphen, so code "en" and
        // country "US" give "en-US".
        val messageText = recognizeSpeech(
            audio,
            "westeurope",
            "${Labels.selectedLanguage.value.code}-${Labels.selectedLanguage.value.countryCode}"
        )
        // Escape the recognized text so it stays a valid JSON string value
        val escapedText = messageText.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")

        // messageId is new on each call, sentAt is the current instant in ISO-8601 form, and
        // isFaceToFace is a quoted string rather than a JSON boolean.
        val sendMessageToCall = """
                            {
                                  "messageId": "${UUID.randomUUID()}",
                                  "messageText": "$escapedText",
                                  "callId": "$appointmentId",
                                  "sentAt": "${Instant.now()}",
                                  "language": "${Labels.selectedLanguage.value.code}",
                                  "isFaceToFace": "true"
                                }
                            """.trimIndent()

        send("/app/transcript/send-message-to-call", sendMessageToCall)
    } catch (e: Exception) {
        // Nothing is sent when recognition throws, and the error is logged here rather than passed
        // to the caller.
        LogHelper.logAsync("Failed to recognize speech: ${e.message}")
    }
}
