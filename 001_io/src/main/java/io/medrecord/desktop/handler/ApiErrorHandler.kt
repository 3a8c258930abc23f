package io.medrecord.desktop.handler

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.medrecord.desktop.helper.ErrorLogger
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.dto.ErrorResponsePayload
import io.medrecord.desktop.model.error.KnownError
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.util.parseKnownError
import java.util.concurrent.CancellationException

suspend fun AppState.handleException(e: Throwable, fallbackLabelKey: String = "error.common.api") {
    // A cancelled coroutine is neither logged nor shown to the user, so cancellation keeps
    // propagating silently.
    if (e is CancellationException) return
    val raw = when (e) {
        is ClientRequestException, is ServerResponseException -> {
            // If the error body cannot be read as ErrorResponsePayload, raw becomes null and the
            // fallback label is used.
            try {
                (e as ResponseException).response.body<ErrorResponsePayload>().message
            } catch (e: Exception) {
                null
            }
        }
        else -> e.message
    }
    val parsedError = parseKnownError(raw)
    when (parsedError) {
        is KnownError.UserFacing -> showError(Labels.static(parsedError.labelKey))
        is KnownError.DeveloperOnly -> ErrorLogger.logAsync(parsedError.rawMessage)
        // An unrecognised or missing message is logged under the fallback key and shown with that
        // same label.
        null -> {
            ErrorLogger.logAsync(fallbackLabelKey)
            showError(Labels.static(fallbackLabelKey))
        }
    }
}
