package io.medrecord.desktop.api.impl

import io.medrecord.desktop.api.StompConnectionService
import io.medrecord.desktop.helper.ErrorLogger
import io.medrecord.desktop.helper.isNetworkAvailable
import io.medrecord.desktop.model.event.AppointmentEvent
import io.medrecord.desktop.state.SessionManager
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StompConnectionServiceImpl : StompConnectionService {

    companion object {
        private const val MAX_RECONNECT_ATTEMPTS = 5
        private const val RECONNECT_DELAY = 2000L
        private const val NETWORK_DELAY = 5000L
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var networkMonitorJob: Job? = null

    /**
     * Checked once at construction against a fixed host, which may differ from the URL later
     * passed to startNetworkMonitor.
     */
    private var lastNetworkStatus = isNetworkAvailable("https://consultation-service.health-portal.example")
    private lateinit var onEvent: (AppointmentEvent) -> Unit
    private var stompClient: StompWebSocketClient? = null
    private var reconnectJob: Job? = null
    private var reconnectAttempts = 0

    private var intentionalDisconnect = false


    override suspend fun initConnection(onEvent: (AppointmentEvent) -> Unit) {
        // Must run before any event arrives; onEvent is lateinit and throws if read unset.
        this.onEvent = onEvent
        connect()
    }

    fun startNetworkMonitor(serverHttpUrl: String) {
        networkMonitorJob?.cancel()

        networkMonitorJob = scope.launch {
            while (true) {
                val currentStatus = isNetworkAvailable(serverHttpUrl)

                // Reconnects only on a false-to-true transition, so a network that stays up
                // triggers nothing here.
                if (currentStatus && !lastNetworkStatus) {
                    // Network just came back → reset attempts & reconnect
                    reconnectAttempts = 0
                    reconnectJob?.cancel()

                    try {
                        connect()
                    } catch (e: Exception) {
                        scheduleReconnect()
                    }
                }

                lastNetworkStatus = currentStatus
                delay(5000)
            }
        }
    }


    fun stopNetworkMonitor() {
        networkMonitorJob?.cancel()
        networkMonitorJob = null
    }


    private fun connect() {
        val wsUri = URI("wss://consultation-service.health-portal.example/ws")
        // The token is read on every connect, so each reconnect sends the current session token.
        val headers = mapOf("Authorization" to "Bearer ${SessionManager.getAccessToken()}")

        // Use our custom StompWebSocketClient
        stompClient = object : StompWebSocketClient(wsUri, headers) {
            override fun onStompEvent(event: AppointmentEvent) {
                onEvent(event)
            }

            override fun onClosed() {
                // A close after stopConnection(true) is not retried; intentionalDisconnect stays
                // set until another stopConnection call clears it.
                if (!intentionalDisconnect) {
                    scheduleReconnect()
                }
            }

            override fun onErrorHandler(e: Exception) {
                ErrorLogger.logAsync("STOMP Error: ${e.message}")
            }
        }

        stompClient?.connect()
    }


    private fun scheduleReconnect() {
        if (intentionalDisconnect) {
            return
        }

        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            ErrorLogger.logAsync("Max reconnect attempts reached.")
            return
        }

        // Delay doubles per attempt: 2000, 4000, 8000, 16000, 32000 ms for attempts 0 to 4, then
        // retries stop.
        val delayTime = RECONNECT_DELAY * (1 shl reconnectAttempts) // exponential backoff
        // Cancelling the pending attempt keeps at most one delayed reconnect queued.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delayTime)
            reconnectAttempts++

            try {
                connect()
                // A successful connect() call restarts the backoff at the shortest delay.
                reconnectAttempts = 0
            } catch (e: Exception) {
                scheduleReconnect()
            }
        }
    }



    override suspend fun stopConnection(isIntentional: Boolean) {
        intentionalDisconnect = isIntentional
        stompClient?.close()
    }


    override suspend fun send(destination: String, data: Any){
        stompClient?.sendMessage(destination, data.toString())
    }


    override fun isConnected(): Boolean {
        return stompClient?.isOpen() ?: false
    }
}
