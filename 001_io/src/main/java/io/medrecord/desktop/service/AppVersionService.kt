package io.medrecord.desktop.service

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.remaining
import io.ktor.utils.io.readRemaining
import io.medrecord.desktop.handler.UpdateUrls
import io.medrecord.desktop.helper.ErrorLogger
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.dto.VersionInfoResponsePayload

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json

object AppVersionService {

    const val REQUEST_TIMEOUT = 300_000L
    const val CONNECT_TIMEOUT = 60_000L
    const val SOCKET_TIMEOUT = 300_000L
    const val SUCCESS_STATUS = 200

    var client: HttpClient = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true })
        }
        engine {
            requestTimeout = REQUEST_TIMEOUT
            endpoint {
                connectTimeout = CONNECT_TIMEOUT
                socketTimeout = SOCKET_TIMEOUT
            }
        }
    }

    suspend fun fetchLatestVersionInfo(showError: (String) -> Unit): VersionInfoResponsePayload? {
        val rawResponse: String = try {
            client.get(UpdateUrls.versionMetadataUrl).bodyAsText()
        } catch (_: Exception) {
            showError(Labels.static("error.check.updates"))
            return null
        }

        return try {
            // Strip a leading byte-order mark before parsing
            val sanitized = rawResponse.trimStart('\uFEFF')
            Json.decodeFromString(VersionInfoResponsePayload.serializer(), sanitized)
        } catch (_: Exception) {
            showError(Labels.static("error.check.updates"))
            null
        }
    }

    suspend fun downloadInstallerAsync(
        url: String,
        destination: File,
        showLoading: () -> Unit,
        hideLoading: () -> Unit,
    ): Boolean {
        var success = false
        showLoading()
        try {
            val response = client.get(url)
            if (response.status.value == SUCCESS_STATUS) {
                val channel: ByteReadChannel = response.bodyAsChannel()
                withContext(Dispatchers.IO) {
                    FileOutputStream(destination).use { fileStream ->
                        while (!channel.isClosedForRead) {
                            val packet = channel.readRemaining(8192)
                            while (packet.remaining > 0) {
                                val bytes = packet.readByteArray()
                                fileStream.write(bytes)
                            }
                        }
                    }
                }
                success = true
            }
        } catch (e: Exception) {
            ErrorLogger.logAsync("Installer Error: $e")
        } finally {
            hideLoading()
        }
        return success
    }
}
