/*
 * Keeps a STOMP websocket session to wsUrl alive and passes each received AppointmentEvent to the
 * callback given to initConnection. connect builds a client that carries a bearer token from
 * SessionManager. The client's close and error hooks call scheduleReconnect, which retries with
 * doubling delays up to a fixed cap. An optional monitor polls a server URL every five seconds and
 * reconnects when the network comes back. The counters, jobs and intentional flag are shared by
 * these coroutines without locking, and initConnection must run first because onEvent is lateinit.
 */
package io.medrecord.desktop.api.impl

import io.medrecord.desktop.api.StompConnectionService
import io.medrecord.desktop.helper.LogHelper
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

class StompConnectionServiceImpl(
    private val wsUrl: String = "wss://stomp.example/ws",
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
) : StompConnectionService {

    private lateinit var onEvent: ((AppointmentEvent) -> Unit)
    private var networkMonitorJob: Job? = null

    /**
     * This is probed once at construction, so if the network is down then, the monitor's first
     * successful check counts as a return and triggers connect.
     */
    private var lastNetworkStatus = isNetworkAvailable("https://consultation-service.health-portal.example")
    private var stompClient: StompWebSocketClient? = null
    private var reconnectJob: Job? = null
    private var reconnectAttempts = 0
    private var intentionalDisconnect = false

    override suspend fun initConnection(onEvent: (AppointmentEvent) -> Unit) {
        this.onEvent = onEvent
        // A new connection is wanted again, so closes after an earlier intentional stop are
        // retried once more.
        intentionalDisconnect = false
        this.connect()
    }

    /**
     * Cancelling the previous job keeps only one monitor running per instance.
     */
    fun startNetworkMonitor(serverHttpUrl: String) {
        networkMonitorJob?.cancel()

        networkMonitorJob = scope.launch {
            while (true) {
                val currentStatus = isNetworkAvailable(serverHttpUrl)

                // Only a change from down to up reconnects; a network that stays up does nothing.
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
        // This returns early only when the current client reports open; any other client is
        // replaced by a new one.
        if (stompClient?.isOpen == true) return
        val wsUri = URI(wsUrl)
        // The token is read at each connect, so every retry sends the current SessionManager
        // value.
        stompClient = object : StompWebSocketClient(
            wsUri,
            mapOf("Authorization" to "Bearer ${SessionManager.accessToken}")
        ) {
            override fun onStompEvent(event: AppointmentEvent) {
                onEvent.invoke(event)
            }

            override fun onClosed() {
                if (!intentionalDisconnect) scheduleReconnect()
            }

            override fun onErrorHandler(e: Exception) {
                // A deliberate stop that ends in an error schedules no reconnect, since
                // scheduleReconnect checks the intentional flag.
                LogHelper.logAsync("STOMP Error: $e")
                scheduleReconnect()
            }

            override fun onConnectedCallback() {
                // Wait for the socket to report open before notifying about the reconnect
                scope.launch {
                    // This makes up to five checks with two-second pauses, about ten seconds in
                    // all; if the socket never opens, only a log line follows and no retry is
                    // scheduled.
                    for (i in 1..5) {
                        if (stompClient?.isOpen == true) {
                            // A successful connection restarts the backoff at the shortest delay.
                            reconnectAttempts = 0
                            onEvent.invoke(AppointmentEvent.ReconnectEventReceived)
                            return@launch
                        }
                        delay(2000L)
                    }
                    LogHelper.logAsync("STOMP reconnect failed: socket not ready")
                }
            }
        }

        stompClient?.connect()
    }

    private fun scheduleReconnect() {
        if (intentionalDisconnect) return
        // The waits before the five retries are 2, 4, 8, 16 and 32 seconds; after the fifth retry
        // the counter is 5, so later calls only log.
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            LogHelper.logAsync("Max reconnect attempts reached.")
            return
        }
        // Exponential backoff: the delay doubles with each attempt
        val delayMs = RECONNECT_DELAY * (1 shl reconnectAttempts)
        // Close, error and failed-connect paths can each call here, so cancelling the pending job
        // keeps at most one delayed retry queued.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delayMs)
            // The counter rises only after the delay; it is reset once a connection is open or the
            // network comes back.
            reconnectAttempts++

            try {
                connect()
            } catch (e: Exception) {
                // The counter has already risen, so the next wait is twice as long.
                scheduleReconnect()
            }
        }
    }

    override suspend fun stopConnection(isIntentional: Boolean) {
        // Passing false lets onClosed schedule a reconnect, while true suppresses retries until
        // initConnection runs again.
        intentionalDisconnect = isIntentional
        stompClient?.close()
    }

    override suspend fun send(destination: String, data: Any) {
        // With no client this does nothing, and the payload is sent as its toString text.
        stompClient?.sendMessage(destination, data.toString())
    }

    override fun isConnected(): Boolean {
        return this.stompClient?.isOpen ?: false
    }

    companion object {
        private const val MAX_RECONNECT_ATTEMPTS = 5
        private const val RECONNECT_DELAY = 2000L
    }
}
