/*
 * Runs a suspend block between showLoading and hideLoading, hiding even when it throws.
 */
package io.medrecord.desktop.util

import io.medrecord.desktop.state.AppState

suspend fun AppState.withLoading(block: suspend () -> Unit) {
    showLoading()
    try {
        block()
    } finally {
        hideLoading()
    }
}
