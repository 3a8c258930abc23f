/*
 * Sends log lines to a Loki push endpoint as hand-built JSON. `sendLogToLoki` escapes the message,
 * wraps it in one stream entry with a nanosecond timestamp, and posts it through the swappable
 * `send` function. `logAsync` is the fire-and-forget entry point: it launches that call on a
 * shared background scope and ignores the result.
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
import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}

/**
 * Factor that turns epoch milliseconds into the nanoseconds Loki expects, e.g. 1_500 ms becomes
 * 1_500_000_000 ns.
 */
internal const val NANO_SECONDS = 1_000_000

const val SUCCESS_CODE = 204

object LogHelper {

    /**
     * The SupervisorJob means one failed log launch does not cancel the scope or other pending
     * sends.
     */
    private val loggerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Sends one request and returns its response.
     */
    internal var send: (HttpRequest) -> HttpResponse<String> = { request ->
        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Returns true only when Loki accepted the entry (204).
     */
    suspend fun sendLogToLoki(logMessage: String): Boolean {
        val timestamp = Instant.now().toEpochMilli() * NANO_SECONDS // nanoseconds

        // Escape the message so it stays a valid JSON string
        val escapedMessage = logMessage
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
            .replace(Regex("[\\x00-\\x1F]")) { "\\u%04x".format(it.value[0].code) }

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
            .uri(URI.create("https://loki.logs.example/loki/api/v1/push"))

            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(lokiJson))
            .build()

        // The blocking HTTP send is moved onto the IO dispatcher so suspending callers are not
        // blocked.
        return withContext(Dispatchers.IO) {
            try {
                val response = send(request)
                if (response.statusCode() != SUCCESS_CODE) {
                    logger.warn("Loki logging failed: ${response.statusCode()} - ${response.body()}")
                }
                // Only 204 counts as success, so any other status, including other 2xx codes,
                // returns false.
                response.statusCode() == SUCCESS_CODE
            } catch (e: Exception) {
                logger.error("Exception while sending log to Loki: ${e.message}")
                // Exceptions are logged and turned into false, so callers never see a throw from
                // logging.
                false
            }
        }
    }

    fun logAsync(message: String) {
        // The Boolean result is dropped; failures show only in the local logger.
        loggerScope.launch {
            sendLogToLoki(message)
        }
    }
}
