/*
 * Turns any failure into either an on-screen error or a log entry on AppState. It takes the
 * message from the decoded error payload for HTTP 4xx/5xx exceptions, or from the exception itself
 * otherwise. parseKnownError then decides: user-facing errors are shown, developer-only ones are
 * logged, and unrecognised ones log and show the fallback label.
 */
package io.medrecord.desktop.handler

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.dto.ErrorResponsePayload
import io.medrecord.desktop.model.error.KnownError
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.util.parseKnownError
import java.util.concurrent.CancellationException

suspend fun AppState.handleException(e: Throwable, fallbackLabelKey: String = "error.common.api") {
    // Cancellation is normal coroutine shutdown, so it returns silently.
    if (e is CancellationException) return

    val message = when (e) {
        is ClientRequestException, is ServerResponseException -> {
            // If the body cannot be decoded as ErrorResponsePayload, the message becomes null and
            // falls through to the fallback branch.
            try {
                e.response.body<ErrorResponsePayload>()
            } catch (ex: Exception) {
                null
            }?.message
        }

        else -> e.message
    }

    when (val known = parseKnownError(message)) {
        is KnownError.UserFacing -> showError(Labels.static(known.labelKey))
        is KnownError.DeveloperOnly -> LogHelper.logAsync(known.rawMessage)
        null -> {
            LogHelper.logAsync(fallbackLabelKey)
            showError(Labels.static(fallbackLabelKey))
        }
    }
}
