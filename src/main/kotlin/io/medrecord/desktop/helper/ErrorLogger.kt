/*
 * Ships log messages to a Loki push endpoint: sendLogToLoki escapes the text, pairs it with a
 * timestamp in a single-stream JSON body and POSTs it. logAsync fires that send on a shared IO
 * scope without waiting for it. Send failures are caught and only reported through logger instead
 * of being thrown.
 */
package io.medrecord.desktop.helper

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ErrorLogger {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later logAsync calls
     * still run.
     */
    private val loggerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)


    suspend fun sendLogToLoki(logMessage: String) {
        // Epoch milliseconds scaled by NANO_SECONDS, then written into the JSON as a quoted
        // string.
        val timestamp = (Instant.now().toEpochMilli() * NANO_SECONDS)

        // Escape the message so it stays a valid JSON string
        val escapedMessage = logMessage
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
            .replace(Regex("[\\x00-\\x1F]")) { "\\u%04x".format(it.value[0].code) }

        // The remaining control characters are written as \u escapes, so the JSON stays valid.
        val lokiJson = """
            {
              "streams": [
                {
                  "stream": {
                    "job": "HealthTalk Desktop App"
                  },
                  "values": [
                    ["$timestamp", "$escapedMessage"]
                  ]
                }
              ]
            }
            """.trimIndent()

        val request = HttpRequest.newBuilder()
            .uri(URI.create("https://logs.example/loki/api/v1/push"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(lokiJson))
            .build()

        val client = HttpClient.newHttpClient()

        // client.send blocks, so it runs on the IO dispatcher while the caller suspends until a
        // response or failure.
        withContext(Dispatchers.IO) {
            try {
                val response = client.send(request, HttpResponse.BodyHandlers.ofString())
                if (response.statusCode() != SUCCESS_CODE) {
                    logger.warn("Loki logging failed: ${response.statusCode()} - ${response.body()}")
                }
            } catch (e: Exception) {
                logger.error("Exception while sending log to Loki: ${e.message}")
            }
        }

    }
    /**
     * Returns at once, so the caller cannot learn whether the message was delivered.
     */
    fun logAsync(message: String) {
        loggerScope.launch {
            sendLogToLoki(message)
        }
    }
}
