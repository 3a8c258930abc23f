/*
 * Declares a STOMP connection that passes AppointmentEvents to a callback, reports whether it is
 * connected, sends data to destinations and can be stopped.
 */
package io.medrecord.desktop.api

import io.medrecord.desktop.model.event.AppointmentEvent

interface StompConnectionService {
    suspend fun initConnection(onEvent: (AppointmentEvent) -> Unit)
    fun isConnected() : Boolean
    suspend fun stopConnection(isIntentional: Boolean = false)
    suspend fun send(destination: String, data: Any)
}
