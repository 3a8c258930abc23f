package io.medrecord.desktop.helper

import kotlinx.coroutines.CompletableDeferred

/**
 * Helper class to complete the connection state.
 */
internal class OpenWebSocketConnectedSignal(private val connected: CompletableDeferred<Boolean>) {

    /**
     * Complete the connection state as being a success.
     */
    fun signal() {
        // Only the first complete takes effect; later signals are ignored.
        connected.complete(true)
    }
}
