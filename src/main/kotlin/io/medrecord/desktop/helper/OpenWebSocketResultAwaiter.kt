package io.medrecord.desktop.helper

import kotlinx.coroutines.CompletableDeferred

/**
 * Helper class to allow the openWebSocketSession suspend function to await the connection result.
 */
internal class OpenWebSocketResultAwaiter(private val connected: CompletableDeferred<Boolean>) {

    /**
     * Coroutine to enable the caller to await the impending result.
     */
    suspend fun awaitResult(): Boolean = connected.await()
}
