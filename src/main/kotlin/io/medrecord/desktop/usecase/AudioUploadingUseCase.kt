package io.medrecord.desktop.usecase

import io.medrecord.desktop.api.AudioUploader
import io.medrecord.desktop.api.impl.RestAudioUploader
import io.medrecord.desktop.handler.AppointmentEventListener
import io.medrecord.desktop.handler.OfflineUploadManager
import io.medrecord.desktop.helper.LogHelper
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
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Use case for handling audio uploading functionality.
 */
class AudioUploadingUseCase(
    private val hubConnectionRepository: HubConnectionRepository,
    private val tokenRepository: TokenRepository,
    private val appState: AppState,
    private val appointmentUseCase: AppointmentUseCase,
    private val azureTokenStorage: AzureTokenStorage,
    /**
     * Audio capture handler.
     */
    val audioCaptureHandler: AudioCaptureHandler = AudioCaptureHandlerFactory.create(appState),
) {
    private var audioUploader: AudioUploader? = null

    /**
     * offline audio uploader.
     */
    val offlineAudioUploader: AudioUploader by lazy {
        RestAudioUploader(
            appointmentUseCase = appointmentUseCase,
        )
    }

    /**
     * listener for appointment events received from the hub
     */
    private var eventListener: AppointmentEventListener? = null

    /**
     * Cached Azure STT token (in-memory).
     */
    private var cachedAzureToken: CachedAzureToken? = null
    /**
     * Coroutine scope for audio upload operations.
     */
    private val coroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * JSON format for parsing Azure responses.
     */
    private val jsonFormat = Json { ignoreUnknownKeys = true }
    private var hasEverConnected = false

    /**
     * Looks up the token in three tiers: the in-memory cache, then persisted storage, then a fresh
     * fetch. A token is reused only while expiresAt is strictly after now.
     */
    private suspend fun getAzureToken(): String {
        val currentTimeMillis = System.currentTimeMillis()
        // Each fetched token is stamped as valid for 10 * 60 * 1000 = 600000 ms from the time of
        // the request.
        val tokenExpirationMillis = 10 * 60 * 1000L // 10 minutes

        // Check in-memory cache
        val cached = cachedAzureToken
        if (cached != null && cached.expiresAt > currentTimeMillis) {
            return cached.token
        }

        // Check persisted storage
        val stored = azureTokenStorage.load()
        // A still-valid stored token is promoted into memory, so later calls skip the storage
        // read.
        if (stored != null && stored.expiresAt > currentTimeMillis) {
            cachedAzureToken = stored
            return stored.token
        }

        // 3. Fetch new token, cache it, and persist to file
        val fetchedToken = tokenRepository.fetchAzureToken()
        // A null fetch throws, and that exception reaches onWavReady's catch.
        val token = fetchedToken ?: error("Azure token could not be fetched")
        // Cache the token for 10 minutes
        val newToken = CachedAzureToken(token, currentTimeMillis + tokenExpirationMillis)
        cachedAzureToken = newToken
        // The file copy lets a token fetched in an earlier run be reused until its expiry, so a
        // restart within ten minutes skips a fetch; the in-memory copy avoids reading the file on
        // every call.
        azureTokenStorage.save(newToken)
        return token
    }

    /**
     * Sets the event listener for appointment events.
     *
     * @param listener The listener to receive events
     */
    fun setEventListener(listener: AppointmentEventListener) {
        eventListener = listener
    }

    suspend fun uploadAudio(appointmentId: UUID, workflowType: Int) {
        // A new uploader is created on every uploadAudio call and replaces the previous one.
        audioUploader = RestAudioUploader(appointmentUseCase)
        // Attach uploader to capture handler
        audioCaptureHandler.setAudioUploader(audioUploader)


        // The capture callback hands each WAV chunk to a coroutine on the supervisor scope, so
        // capture never waits on recognition or sending, and one failed chunk does not cancel the
        // others. Chunks may therefore be sent out of order.
        audioCaptureHandler.startCapture(
            appointmentId,
            appState.audioCaptureState.isSystemAudioIncluded,
            appState.audioCaptureState.microphoneName,
        ) { bytes ->
            coroutineScope.launch {
                onWavReady(bytes, appointmentId)
            }
        }

        audioCaptureHandler.setVolumeLevelListener { volume ->
            appState.updateCurrentVolumeLevel(volume)
        }

        // Joining the call comes before the workflow update, so the hub knows the call when the
        // mapping arrives.
        joinCall(appointmentId)
        onConversationMappingUpdate(appointmentId, workflowType)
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
            includeSystemAudio = appState.audioCaptureState.isSystemAudioIncluded,
            microphoneName = appState.audioCaptureState.microphoneName,
            onWavReady = { bytes ->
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


    suspend fun onWavReady(bytes: ByteArray, appointmentId: UUID) {
        try {
            // Speech is recognized against the fixed "westeurope" region, with a locale built as
            // code plus country code, e.g. "de" and "DE" give "de-DE". Any exception from
            // recognition or sending is only logged, so a failed chunk is dropped without a retry.
            val text = recognizeSpeech(bytes, "westeurope", (Labels.selectedLanguage.value.code + "-" + Labels.selectedLanguage.value.countryCode))
            // JsonPrimitive quotes and escapes the transcript, so quotes or newlines in recognized
            // text cannot break the hand-built JSON body. An empty result still sends an empty
            // string.
            val encodedText = JsonPrimitive(text).toString()
            val jsonBody =
                """
                {
                      "messageId": "${UUID.randomUUID()}",
                      "messageText": $encodedText,
                      "callId": "$appointmentId",
                      "sentAt": "${Instant.now()}",
                      "language": "${Labels.selectedLanguage.value.code}",
                      "isFaceToFace": "true"
                    }
                """.trimIndent()
            send("/app/transcript/send-message-to-call", jsonBody)
        } catch (e: Exception) {
            LogHelper.logAsync("Failed to recognize speech: ${e.message}")
        }
    }

    suspend fun joinCall(appointmentId: UUID) {

        val message =
            """
            {
              "callId": "$appointmentId",
              "language": "${Labels.selectedLanguage.value.code}"
            }
            """.trimIndent()
        send("/app/transcript/join-call", message)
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
        val message =
            """
            {
              "workflowType": "$workflowType",
              "callId": "$appointmentId",
              "language": "${Labels.selectedLanguage.value.code}"
            }
            """.trimIndent()
        send("/app/transcript/update-workflow-in-use", message)
    }

    /**
     * Stop audio upload for an appointment.
     *
     * Pending offline uploads are awaited before capture stops and processing is requested. This
     * keeps process-stream from running before every upload has finished.
     *
     * @param appointmentId The appointment ID
     */
    suspend fun stopUploadAudio(appointmentId: UUID) {
        // Wait for all pending offline uploads to complete
        OfflineUploadManager.waitAll()
        audioCaptureHandler.stopCapture()
        hasEverConnected = false
        processStream(appointmentId)
    }


    suspend fun processStream(appointmentId: UUID) {
        val message =
            """
            {
              "appointmentId": "$appointmentId",
              "language": "${Labels.selectedLanguage.value.code}"
            }
            """.trimIndent()
        send("/app/transcript/process-stream", message)
    }

    /**
     * Pause audio capture.
     */
    fun pauseUploadAudio() {
        audioCaptureHandler.pauseCapture()
    }

    fun continueUploadAudio() {
        audioCaptureHandler.continueCapture()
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
    suspend fun recognizeSpeech(audioBytes: ByteArray, region:String,language: String): String{
        val token = getAzureToken()
        val json = appointmentUseCase.recognizeSpeech(audioBytes, token,region,language)
        // Unknown keys in the response are ignored, and a missing displayText becomes "".
        val parsed = jsonFormat.decodeFromString<AzureSTTResponse>(json)
        return parsed.displayText ?: ""
    }

    suspend fun stopConnection() {
        // A deliberate stop, so the closed socket is not reconnected.
        hubConnectionRepository.stopConnection(isIntentional = true)
    }

    fun isWebsocketOpen(): Boolean { return hubConnectionRepository.isConnected() }

    // Connects to the hub and dispatches incoming appointment events to the listener
    suspend fun initAndListen(
        onConnectedCallback: () -> Unit,
        updateAppointmentConversationMappingList: () -> Unit
    ) {
        // Events are forwarded only when a listener is set, but the mapping refresh and the
        // connected callback run either way.
        hubConnectionRepository.connectAndListen { event ->
            when (event) {
                is AppointmentEvent.SummaryReceived -> {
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
                    // A reconnect reuses the connected callback, so any connect-time setup runs
                    // again.
                    onConnectedCallback()
                }
            }
        }
    }
}
