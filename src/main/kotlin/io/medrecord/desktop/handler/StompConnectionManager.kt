/*
 * Wraps a STOMP connection service to start and stop network monitoring and to close the
 * connection intentionally.
 */
package io.medrecord.desktop.handler

import io.medrecord.desktop.api.StompConnectionService
import io.medrecord.desktop.api.impl.StompConnectionServiceImpl

class StompConnectionManager(
    private val stompService: StompConnectionService
) {
    /**
     * Monitoring works only when the service is StompConnectionServiceImpl; with any other
     * implementation the call does nothing.
     */
    fun startNetworkMonitor(serverUrl: String) {
        (stompService as? StompConnectionServiceImpl)
            ?.startNetworkMonitor(serverUrl)
    }

    fun stopNetworkMonitor() {
        (stompService as? StompConnectionServiceImpl)
            ?.stopNetworkMonitor()
    }

    suspend fun disconnect() {
        stompService.stopConnection(isIntentional = true)
    }
}
