package io.medrecord.desktop.handler

import io.medrecord.desktop.state.AppState

/**
 * Plain-function form of [AppState.handleException] for callers that pass the state explicitly.
 */
suspend fun handleException(appState: AppState, e: Throwable, errorKey: String = "error.common.api") {
    // Only forwards; the default key applies when the caller passes none.
    appState.handleException(e, errorKey)
}
