/*
 * Logs a fixed failure message asynchronously, then throws IllegalStateException with that
 * message.
 */
package io.medrecord.desktop.usecase

import io.medrecord.desktop.helper.LogHelper

private val azureTokenFailure: () -> Nothing = {
    val message = "Failed to fetch Azure token"
    LogHelper.logAsync(message)
    error(message)
}
