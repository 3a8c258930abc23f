/*
 * Checks for app updates and downloads installer files over HTTP, using one shared Ktor CIO client
 * held by a singleton. fetchLatestVersionInfo reads the version metadata URL, decodes the JSON
 * payload and, on any exception, reports a localized error through showError and returns null.
 * downloadInstallerAsync streams a response body into a file and wraps the work in the show and
 * hide loading callbacks.
 */
package io.medrecord.desktop.service

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.endpoint
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.jvm.javaio.toInputStream
import io.medrecord.desktop.handler.UpdateUrls
import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.dto.VersionInfoResponsePayload
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object AppVersionService {
    /**
     * Both request methods read this field at call time, so assigning a new client changes what
     * they use.
     */
    var client = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
            })
        }
        engine {
            requestTimeout = REQUEST_TIMEOUT // 5 минут
            endpoint {
                connectTimeout = CONNECT_TIMEOUT // 1 минута
                socketTimeout = SOCKET_TIMEOUT // 5 минут
            }
        }
    }

    suspend fun fetchLatestVersionInfo(
        showError: (String) -> Unit
    ): VersionInfoResponsePayload?  {
        return try {
            val response = client.request(UpdateUrls.versionMetadataUrl) {
                method = HttpMethod.Get
            }

            // A leading byte-order mark is stripped because it would otherwise make the JSON
            // decoding fail.
            val rawText = response.bodyAsText().trimStart('\uFEFF')
            Json.decodeFromString(VersionInfoResponsePayload.serializer(), rawText)
        } catch (e: Exception) {
            // Network, timeout and decoding failures all reach this handler, so the caller only
            // sees null plus the message.
            showError(Labels.static("error.check.updates"))
            null
        }
    }

    suspend fun downloadInstallerAsync(
        url: String,
        destination: File,
        showLoading: () -> Unit,
        hideLoading: () -> Unit
    ): Boolean {
        var isSuccess = false
        showLoading()

        try {
            val response = client.request(url) {
                method = HttpMethod.Get
            }
            // Only exactly 200 counts as success; the early return still runs the finally block,
            // so hideLoading is always called.
            if (response.status.value != SUCCESS_STATUS) return false

            val channel = response.bodyAsChannel()
            // Write the response body to the destination file on the IO dispatcher
            withContext(Dispatchers.IO) {
                channel.toInputStream().use { input ->
                    destination.outputStream().use { output -> input.copyTo(output) }
                }
            }

            // Set only after the copy finishes, so any exception leaves the result false.
            isSuccess = true
        } catch (e: Exception) {
            LogHelper.logAsync("Installer Error: $e")
        } finally {
            hideLoading()
        }
        return isSuccess
    }

    /**
     * Values are in milliseconds: 300000 is five minutes, 60000 one minute.
     */
    const val REQUEST_TIMEOUT = 300000L
    const val CONNECT_TIMEOUT = 60000L
    const val SOCKET_TIMEOUT = 300000L
    const val SUCCESS_STATUS = 200
}
