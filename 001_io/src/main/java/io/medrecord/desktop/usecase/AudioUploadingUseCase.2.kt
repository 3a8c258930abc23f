package io.medrecord.desktop.usecase

import io.medrecord.desktop.api.AudioUploader
import io.medrecord.desktop.api.impl.RestAudioUploader
import io.medrecord.desktop.handler.AppointmentEventListener
import io.medrecord.desktop.helper.ErrorLogger
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.dto.AzureSTTResponse
import io.medrecord.desktop.model.event.AppointmentEvent
import io.medrecord.desktop.repository.HubConnectionRepository
import io.medrecord.desktop.repository.TokenRepository
import io.medrecord.desktop.service.AudioCaptureHandler
import io.medrecord.desktop.service.AudioCaptureHandlerFactory
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.AzureTokenStorage
import io.medrecord.desktop.state.CachedAzureToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Use case for handling audio uploading functionality.
 */
class AudioUploadingUseCase(
    private val hubConnectionRepository: HubConnectionRepository,
    private val tokenRepository: TokenRepository,
    private val appState: AppState,
    private val appointmentUseCase: AppointmentUseCase,
    private val azureTokenStorage: AzureTokenStorage
) {
    private var audioUploader: AudioUploader? = null

    private var eventListener: AppointmentEventListener? = null

    /**
     * Audio capture handler.
     */
    val audioCaptureHandler: AudioCaptureHandler = AudioCaptureHandlerFactory.create(appState)

    /**
     * Cached Azure STT token (in-memory).
     */
    private var cachedAzureToken: CachedAzureToken? = null

    /**
     * Coroutine scope for audio upload operations.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * JSON format for parsing Azure responses.
     */
    private val jsonFormat = Json { ignoreUnknownKeys = true }

    /**
     * Gets a valid Azure token, checking memory cache, file cache, then fetching new one if needed.
     */
    private suspend fun getAzureToken(): String {
        val now = System.currentTimeMillis()

        // 1. Check memory cache first
        cachedAzureToken?.let { cached ->
            if (cached.expiresAt > now) {
                return cached.token
            }
        }

        // 2. Check file storage
        azureTokenStorage.load()?.let { stored ->
            if (stored.expiresAt > now) {
                // Promoting the stored token to memory means later calls return at the memory
                // check without loading the file again.
                cachedAzureToken = stored
                return stored.token
            }
        }

        // 3. Fetch new token, cache it, and persist to file
        val newToken = tokenRepository.fetchAzureToken()
            ?: run {
                ErrorLogger.logAsync("Failed to fetch Azure token")
                // error() throws IllegalStateException, so recognizeSpeech never runs its request
                // without a token; the log call comes first so the failure is recorded before the
                // exception unwinds.
                error("Failed to fetch Azure token")
            }

        // Cache the token for 10 minutes
        val expiresAt = now + 10 * 60 * 1000
        val cachedToken = CachedAzureToken(newToken, expiresAt)
        cachedAzureToken = cachedToken
        // The file copy lets a token fetched in an earlier run be reused until its expiry, so a
        // restart within ten minutes skips a fetch; the in-memory copy avoids reading the file on
        // every call.
        azureTokenStorage.save(cachedToken)

        return newToken
    }

    /**
     * Sets the event listener for appointment events.
     *
     * @param listener The listener to receive events
     */
    fun setEventListener(listener: AppointmentEventListener) {
        this.eventListener = listener
    }


    /**
     * Upload audio to server.
     *
     * @param appointmentId The appointment ID
     * @param numberOfParticipants The number of participants
     * @param workflowType The workflow type
     */
    suspend fun uploadAudio(appointmentId: UUID, numberOfParticipants: Int, workflowType: Int) {
        // A new uploader is created and handed to the capture handler on every upload, so a
        // restarted session does not reuse the previous one.
        audioUploader = RestAudioUploader(appointmentUseCase)
        audioCaptureHandler.setAudioUploader(audioUploader)

        audioCaptureHandler.startCapture(
            appointmentId = appointmentId,
            includeSystem = appState.audioCaptureState.isSystemAudioIncluded,
            micDeviceId = appState.audioCaptureState.microphoneName,
            callback = { bytes ->
                coroutineScope.launch {
                    // Each captured chunk resets the displayed volume to zero; the level listener
                    // set below supplies the live value.
                    appState.updateCurrentVolumeLevel(0f)
                }
            }
        )
        // The listener is attached after startCapture, so levels reported before this line are not
        // forwarded to appState.
        audioCaptureHandler.setVolumeLevelListener { level: Float ->
            appState.updateCurrentVolumeLevel(level)
        }

        // The join-call message is sent before the workflow update, and both go out only after
        // capture has started.
        joinCall(appointmentId, numberOfParticipants)
        onConversationMappingUpdate(appointmentId, workflowType)
    }


    /**
     * Join a call.
     *
     * @param appointmentId The appointment ID
     * @param numberOfParticipants The number of participants
     */
    suspend fun joinCall(appointmentId: UUID, numberOfParticipants: Int) {
        // Values are inserted into the JSON text without escaping, so they must not contain quotes
        // or backslashes; workflowType is sent as a string here, while numberOfParticipants is a
        // bare number.
        val jsonString = """
            {
              "callId": "$appointmentId",
              "language": "${Labels.selectedLanguage.value.code}",
              "numberOfParticipants": $numberOfParticipants
            }
            """.trimIndent()
        send("/app/transcript/join-call", jsonString)
    }

    /**
     * Update conversation mapping.
     *
     * @param appointmentId The appointment ID
     * @param workflowType The workflow type
     */
    suspend fun onConversationMappingUpdate(appointmentId: UUID, workflowType: Int) {
        val jsonString = """
            {
              "workflowType": "${workflowType}",
              "callId": "$appointmentId",
              "language": "${Labels.selectedLanguage.value.code}"
            }
            """.trimIndent()
        send("/app/transcript/update-workflow-in-use", jsonString)
    }


    /**
     * Stop audio upload for an appointment.
     *
     * @param appointmentId The appointment ID
     */
    suspend fun stopUploadAudio(appointmentId: UUID) {
        // Capture is stopped before asking the server to process the stream, and the hub
        // connection is closed only after that request has been sent.
        audioCaptureHandler.stopCapture()
        val jsonString = """
            {
              "appointmentId": "$appointmentId",
              "language": "${Labels.selectedLanguage.value.code}"
            }
            """.trimIndent()
        send("/app/transcript/process-stream", jsonString)
        hubConnectionRepository.stopConnection()
    }

    /**
     * Pause audio capture.
     */
    fun pauseUploadAudio() {
        // Unlike stopUploadAudio, this sends no message and keeps the hub connection open, so
        // capture can resume on the same connection.
        audioCaptureHandler.stopCapture()
    }

    /**
     * Sends a message through the hub connection.
     *
     * @param destination The destination
     * @param data The data to send
     */
    suspend fun send(destination: String, data: Any) {
        hubConnectionRepository.send(destination, data)
    }

    /**
     * Recognize speech from audio data using Azure STT.
     *
     * @param audioBytes The audio data in WAV format
     * @param region The Azure region
     * @param language The language code (e.g., "en-US")
     * @return The transcribed text
     */
    suspend fun recognizeSpeech(
        audioBytes: ByteArray,
        region: String,
        language: String
    ): String {
        val token = getAzureToken()
        val responseJson = appointmentUseCase.recognizeSpeech(audioBytes, token, region, language)

        // Unknown keys in the response are ignored by jsonFormat, so only the fields
        // AzureSTTResponse declares must match.
        val response = jsonFormat.decodeFromString(AzureSTTResponse.serializer(), responseJson)
        // An absent displayText yields an empty string rather than null, so callers must treat ""
        // as no recognized speech.
        return response.displayText ?: ""
    }

    /**
     * Initialize and start listening for hub events.
     *
     * @param updateAppointmentConversationMappingList Callback to update conversation mapping list
     */
    suspend fun initAndListen(updateAppointmentConversationMappingList: () -> Unit) {
        hubConnectionRepository.connectAndListen { event ->
            when (event) {
                is AppointmentEvent.SummaryReceived -> {
                    // Events are dropped when no listener has been set yet; a summary still
                    // triggers the mapping-list refresh either way.
                    eventListener?.onSummaryReceived(event.summaryEvent)
                    // Refresh conversation mapping list
                    updateAppointmentConversationMappingList()
                }
                is AppointmentEvent.DiarizationReceived -> {
                    eventListener?.onDiarizationReceived(event.multipleMessagesEvent)
                }
                is AppointmentEvent.LiveTranscriptReceived -> {
                    eventListener?.onLiveTranscriptReceived(event.transcriptMessageEvent)
                }
                is AppointmentEvent.WorkFlowReceived -> {
                    eventListener?.onWorkFlowReceived(event.workflowEvent)
                }
                is AppointmentEvent.ReconnectEventReceived -> {
                    eventListener?.onReconnectEventReceived()
                }
            }
        }
    }
}
