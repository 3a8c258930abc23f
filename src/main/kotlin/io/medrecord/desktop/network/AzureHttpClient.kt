package io.medrecord.desktop.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

/**
 * Azure speech-to-text calls use their own client, so the session token and the refresh plugin of
 * the shared client never reach Azure.
 */
object AzureHttpClient {
    private val client = HttpClient(CIO) {
        // Non-2xx replies throw, so an Azure error body is never returned as transcript text.
        expectSuccess = true
    }

    /**
     * Posts the WAV bytes with the Azure token and returns the raw response text.
     */
    suspend fun postAudio(url: String, audioBytes: ByteArray, azureToken: String): String {
        return client.post(url) {
            // This client has no token plugin, so the Azure token is the only Authorization value
            // sent.
            header(HttpHeaders.Authorization, "Bearer $azureToken")
            contentType(ContentType("audio", "wav"))
            setBody(audioBytes)
        }.bodyAsText()
    }
}
