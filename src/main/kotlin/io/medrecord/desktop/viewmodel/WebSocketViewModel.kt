package io.medrecord.desktop.viewmodel

import io.medrecord.desktop.usecase.AudioUploadingUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * ViewModel responsible for managing WebSocket connections.
 *
 * This class initializes the WebSocket session when requested and delegates
 * connection handling to the [AudioUploadingUseCase].
 *
 * @param appointmentViewModel ViewModel for managing appointment-related state.
 * @param conversationMappingViewModel ViewModel for managing conversation mapping data.
 * @param audioUploadingUseCase Use case for managing the WebSocket connection and session.
 */
class WebSocketViewModel (
    private val appointmentViewModel: AppointmentViewModel,
    private val conversationMappingViewModel: ConversationMappingViewModel,
    private val audioUploadingUseCase: AudioUploadingUseCase
){

    /**
     * Set by maybeStartWebSocket and reset by stopWebSocket, so a stopped socket can be started
     * again.
     */
    private var hasWebSocketInitiated = false

    /**
     * Initializes and starts the WebSocket connection if it hasn't been initiated already.
     *
     * Launches a coroutine and delegates connection handling to [AudioUploadingUseCase.initAndListen].
     *
     * @param scope The CoroutineScope used to launch the coroutine.
     */
    fun maybeStartWebSocket(
        scope: CoroutineScope,
        onConnectedCallback: () -> Unit) {
        if (!hasWebSocketInitiated) {
            // The flag is set before launching, so a second call made while the first connection
            // is still starting is ignored.
            hasWebSocketInitiated = true
            scope.launch {
                audioUploadingUseCase.initAndListen(
                    onConnectedCallback
                ) {
                    // With no current appointment or a null appointmentId, no conversation
                    // mappings are requested.
                    appointmentViewModel.appointment.value?.appointmentId?.let {
                        conversationMappingViewModel.getConversationMappingsByAppointment(it)
                    }
                }
            }
        }
    }

    /**
     * Stops the WebSocket connection.
     * @param scope The CoroutineScope used to launch the coroutine.
     */
    fun stopWebSocket(scope: CoroutineScope) {
        hasWebSocketInitiated = false
        // The stop runs asynchronously, so isWebsocketOpen may still report open right after this
        // returns.
        scope.launch {
            audioUploadingUseCase.stopConnection()
        }
    }

    /**
     * Checks whether the websocket is still open.
     */
    fun isWebsocketOpen() = audioUploadingUseCase.isWebsocketOpen()
}
