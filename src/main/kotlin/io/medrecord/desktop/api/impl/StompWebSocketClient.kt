/*
 * Runs a text STOMP 1.2 session over a Java-WebSocket connection. When the socket opens, it sends
 * a CONNECT frame with the constructor headers and starts a 10-second heartbeat. When the server
 * answers CONNECTED, it subscribes to a fixed set of user queues and then calls
 * onConnectedCallback. Incoming MESSAGE frames are split into headers and body, routed by
 * destination, decoded with kotlinx.serialization and handed to onStompEvent as an
 * AppointmentEvent. Subclasses supply the four abstract hooks, and sendMessage writes JSON SEND
 * frames.
 */
package io.medrecord.desktop.api.impl

import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.model.event.AppointmentEvent
import io.medrecord.desktop.model.event.summary.SummaryEvent
import io.medrecord.desktop.model.event.transcript.MultipleMessagesEvent
import io.medrecord.desktop.model.event.transcript.TranscriptMessageEvent
import io.medrecord.desktop.model.event.workFlow.WorkflowEvent
import java.net.URI
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.serialization.json.Json
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * The same headers go twice: to WebSocketClient as handshake headers, and into the STOMP CONNECT
 * frame in onOpen.
 */
abstract class StompWebSocketClient(serverUri: URI, private val headers: Map<String, String> = emptyMap()) : WebSocketClient(serverUri, headers) {
    /**
     * Created anew on each onOpen and cancelled in onClose.
     */
    private var heartbeatTimer: Timer? = null

    override fun onOpen(handshakedata: ServerHandshake?) {
        val connectFrame = buildString {
            append("CONNECT").append('\n')
            append("accept-version:1.2").append('\n')
            // Offers client beats every 10000 ms and asks for server beats at the same rate; the
            // timer below covers the client side.
            append("heart-beat:10000,10000").append('\n')
            append("device:Desktop").append('\n')
            // Each header becomes a CONNECT line, so a key that repeats one of the fixed headers
            // appears twice.
            headers.forEach { (key, value) ->
                append("$key:$value").append('\n')
            }
            // The blank line ends the header block, and the NUL ends the frame.
            append('\n')
            append('\u0000')
        }
        // A daemon timer, so it does not keep the JVM alive.
        heartbeatTimer = Timer(true)
        // Client heartbeat: a bare newline every 10 seconds, failures are ignored
        heartbeatTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                try {
                    send("\n")
                }
                catch (e: Exception) { }
            }
        }, 10_000, 10_000)

        // The first beat fires only after 10 seconds, so CONNECT goes out before any heartbeat.
        send(connectFrame)
    }

    /**
     * The frame has no content-length, so the body ends at the first NUL; a NUL inside payload
     * would cut the frame short.
     */
    fun sendMessage(destination: String, payload: String) {
        val frame = buildString {
            append("SEND\n")
            append("destination:$destination\n")
            append("content-type:application/json\n")
            append("\n")
            append(payload)
            append('\u0000')
        }
        send(frame)
    }

    override fun onMessage(message: String?) {
        // ignoreUnknownKeys lets server fields that the event classes lack pass without error.
        val json = Json { ignoreUnknownKeys = true }
        // Null messages, heartbeat newlines and any other frame type match neither branch and are
        // dropped.
        if (message?.startsWith("CONNECTED") == true) {
            handleConnected()
            onConnectedCallback()
        } else if (message?.startsWith("MESSAGE") == true) {
            try {
                val headerPart = message.substringBefore("\n\n")
                val body = message.substringAfter("\n\n").trimEnd('\u0000')
                val headersMap = parseHeaders(headerPart)

                // parseHeaders does not trim, so "destination: /x" with a space would match no
                // branch.
                val destination = headersMap["destination"]

                // Subscribed queues with no branch here, such as systemMessage or
                // failAppointmentSummary, are received and ignored.
                when (destination) {
                    "/user/queue/sendAppointmentSummary" ->
                        runCatching { json.decodeFromString<SummaryEvent>(body) }
                            .onSuccess { event -> onStompEvent(AppointmentEvent.SummaryReceived(event)) }
                            .onFailure { LogHelper.logAsync("Failed to parse SummaryEvent: ${it.message}")}

                    "/user/queue/sendWorkflowData" ->
                        runCatching { json.decodeFromString<WorkflowEvent>(body) }
                            .onSuccess { event -> onStompEvent(AppointmentEvent.WorkFlowReceived(event)) }
                            .onFailure { LogHelper.logAsync("Failed to parse WorkFlow: ${it.message}") }
                    
                    "/user/queue/sendMessageToCall" -> {
                        runCatching { json.decodeFromString<TranscriptMessageEvent>(body) }
                            .onSuccess { event -> onStompEvent(AppointmentEvent.LiveTranscriptReceived(event)) }
                            .onFailure { LogHelper.logAsync("Failed to parse TranscriptMessageEvent: ${it.message}") }
                    }
                    
                    "/user/queue/sendMultipleMessagesToCall" -> {
                        runCatching { json.decodeFromString<MultipleMessagesEvent>(body) }
                            .onSuccess { event -> onStompEvent(AppointmentEvent.DiarizationReceived(event)) }
                            .onFailure { LogHelper.logAsync("Failed to parse MultipleMessagesEvent: ${it.message}") }
                    }
                }

            } catch (e: Exception) {
                // Decode errors are already caught by runCatching, so this catches throws from
                // onStompEvent inside onSuccess or from header parsing.
                LogHelper.logAsync("Error parsing message on websocket message: ${e.message}")
            }
        }
    }


    /**
     * Runs before onConnectedCallback, so all eight SUBSCRIBE frames are sent before subclass code
     * reacts.
     */
    private fun handleConnected() {
        subscribe("/user/queue/sendAppointmentSummary")
        subscribe("/user/queue/sendMessageToCall")
        subscribe("/user/queue/sendMultipleMessagesToCall")
        subscribe("/user/queue/systemMessage")
        subscribe("/user/queue/showTranscript")
        subscribe("/user/queue/sendWorkflowData")
        subscribe("/user/queue/sendInitialAppointmentSummary")
        subscribe("/user/queue/failAppointmentSummary")
    }

    /**
     * Drops the command line and splits each line at its first colon only, so "destination:/a:b"
     * keeps "/a:b". Lines without a colon are skipped, and for a repeated key toMap keeps the last
     * value.
     */
    private fun parseHeaders(headerPart: String): Map<String, String> {
        return headerPart.lines()
            .drop(1)
            .mapNotNull {
                val parts = it.split(":", limit = 2)
                if (parts.size == 2) parts[0] to parts[1] else null
            }.toMap()
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        // The heartbeat ends with its socket; a reconnect makes a new client with its own timer.
        heartbeatTimer?.cancel()
        onClosed()
    }

    override fun onError(ex: Exception) {
        onErrorHandler(ex)
    }

    private fun subscribe(destination: String) {
        val sub = """
            SUBSCRIBE
            id:${UUID.randomUUID()}
            destination:$destination
            
            ${'\u0000'}
        """.trimIndent()
        send(sub)
    }

    /**
     * Receives each successfully decoded event, called from onMessage.
     */
    abstract fun onStompEvent(event: AppointmentEvent)
    
    abstract fun onErrorHandler(e: Exception)

    abstract fun onConnectedCallback()

    /**
     * Called after the heartbeat timer is cancelled.
     */
    abstract fun onClosed()
}
