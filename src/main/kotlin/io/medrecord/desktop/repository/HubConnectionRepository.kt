/*
 * Wraps StompConnectionService so callers can open the event connection, check it, send data and
 * stop it, each by direct delegation.
 */
package io.medrecord.desktop.repository

import io.medrecord.desktop.api.StompConnectionService
import io.medrecord.desktop.model.event.AppointmentEvent

class HubConnectionRepository(
    private val stompConnectionService: StompConnectionService
) {
    /**
     * onEvent is handed to initConnection, which calls it for each AppointmentEvent.
     */
    suspend fun connectAndListen(onEvent: (AppointmentEvent) -> Unit) {
        stompConnectionService.initConnection(onEvent)
    }

    fun isConnected(): Boolean = stompConnectionService.isConnected()

    /**
     * isIntentional defaults to false and is passed through unchanged.
     */
    suspend fun stopConnection(isIntentional: Boolean = false) {
        stompConnectionService.stopConnection(isIntentional)
    }

    suspend fun send(
        destination: String,
        data: Any
    ) {
        stompConnectionService.send(destination, data)
    }
}
