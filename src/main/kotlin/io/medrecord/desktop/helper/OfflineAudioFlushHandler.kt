/*
 * Runs a background loop on an IO coroutine scope that, every checkIntervalMs, takes the oldest
 * unfinished appointment subfolder of offlineFolder and, when the network is up and no appointment
 * is active, replays its offline audio over a WebSocket session. Each pass goes from
 * handleOfflineFlushCycle to processAppointment, which opens the socket, joins the call, flushes
 * the audio and processes the stream. It then renames the folder with a "_done" suffix and stops
 * the socket. The flag, the processed-ID set and the two mutexes are shared across passes. Nothing
 * runs until start is called, and stop cancels the whole scope.
 */
package io.medrecord.desktop.helper

import io.medrecord.desktop.api.AudioUploader
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.usecase.AudioUploadingUseCase
import io.medrecord.desktop.viewmodel.AppointmentViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration.Companion.seconds

/**
 * These bound the wait when another connection attempt is already running: 20 polls of 500 ms give
 * about 10 seconds, the same as the timeout on a fresh attempt.
 */
const val WAIT_TIME = 500L
const val MAX_RETRY_ATTEMPTS = 20

class OfflineAudioFlushHandler(
    private val markFolderProcessed: Boolean = true,
    private val appState: AppState,
    private val offlineFolder: File,
    private val audioUploaderProvider: () -> AudioUploader?,
    private val isNetworkAvailable: suspend () -> Boolean,
    private val isWebSocketOpen: suspend () -> Boolean,
    private val maybeStartWebSocket: suspend (CoroutineScope, () -> Unit) -> Unit,
    private val stopWebSocket: suspend (CoroutineScope) -> Unit,
    private val isAppointmentActive: () -> Boolean,
    private val checkIntervalMs: Long = 5_000L,
    private val uploadingUseCase: AudioUploadingUseCase,
    private val appointmentViewModel : AppointmentViewModel
) {
    private val scope = CoroutineScope(Job() + Dispatchers.IO)
    /**
     * IDs uploaded during this handler's lifetime, held only in memory, so a folder is not sent
     * twice in one run even when it is not renamed; the set is empty again after a restart.
     */
    private val processedAppointments = mutableSetOf<UUID>()
    @Volatile
    private var isFlushingOffline = false
    private val flushMutex = Mutex()
    private val webSocketConnectMutex = Mutex()
    /**
     * Read and written only while webSocketConnectMutex is held.
     */
    private var webSocketConnecting = false


    fun start() {
        scope.launch {
            // Each pass is wrapped so a thrown exception is only logged and polling continues; the
            // delay also lets stop() end the loop between passes.
            while (isActive) {
                try {
                    handleOfflineFlushCycle()
                } catch (e: Exception) {
                    LogHelper.logAsync("OfflineAudioFlushHandler loop error: ${e.message}")
                }
                delay(checkIntervalMs)
            }
        }
    }

    /**
     * Checks preconditions and processes one unprocessed appointment if possible.
     */
    private suspend fun handleOfflineFlushCycle() {
        // Uploads wait until the network is reachable and no appointment is active, so offline
        // audio is not flushed during a live session.
        if (!isNetworkAvailable() || isAppointmentActive()) return
        if (checkOfflineFlush()) return
        val folder = getNextAppointmentFolder() ?: return
        // A folder whose name is not a UUID gives null here, and the pass returns without touching
        // that folder.
        val appointmentId = runCatching { UUID.fromString(folder.name) }.getOrNull()
        val audioUploader = audioUploaderProvider()
        // Only files whose names start with "offline_audio_" count; a folder without any is left
        // unrenamed.
        val hasOfflineFiles = folder.listFiles()?.any { it.name.startsWith("offline_audio_") } == true
        if (appointmentId == null || audioUploader == null || !hasOfflineFiles) return
        if (processedAppointments.contains(appointmentId)) return
        processAppointment(appointmentId, audioUploader, folder)
    }

    /**
     * Checks if a flush is already in progress. Returns true if so, skipping new work.
     */
    private fun checkOfflineFlush(): Boolean {
        return if (isFlushingOffline) {
            LogHelper.logAsync("Skipping flush — already in progress")
            true
        } else {
            false
        }
    }

    /**
     * Uploads the offline audio of the given appointment folder and marks it as processed.
     */
    private suspend fun processAppointment(
        appointmentId: UUID,
        audioUploader: AudioUploader,
        folder: File
    ) {
        // The lock plus a re-check of isFlushingOffline inside it keeps flushes from overlapping.
        // The finally block clears the flag on every exit, including the early return when the
        // socket fails to open.
        flushMutex.withLock {
            try {
                if (!isFlushingOffline) {
                    isFlushingOffline = true
                    appointmentViewModel.updateAppointmentStatus(appointmentId.toString(), 32)
                    // On failure the ID stays out of processedAppointments and the folder keeps
                    // its name, so the same folder is tried again on a later pass.
                    val opened = openWebSocketSession()
                    if (!opened) {
                        LogHelper.logAsync("Failed to open WebSocket, skipping upload for $appointmentId")
                        return
                    }
                    LogHelper.logAsync("WebSocket fully connected, now joining call for appointment $appointmentId")
                    uploadingUseCase.joinCall(appointmentId)
                    flushOfflineAudio(appointmentId, audioUploader)
                    uploadingUseCase.processStream(appointmentId)
                    // Only after joinCall, the flush and processStream all succeed is the ID
                    // recorded; an exception in any of them skips this and the rename.
                    processedAppointments.add(appointmentId)
                    if (markFolderProcessed) {
                        // The new name "<uuid>_done" is excluded by getNextAppointmentFolder's
                        // suffix filter. The renameTo result is not checked, so within a run
                        // processedAppointments is what stops a repeat.
                        val processedMarker = File(offlineFolder, "${folder.name}_done")
                        folder.renameTo(processedMarker)
                    }
                    stopWebSocket(scope)
                } else {
                    LogHelper.logAsync("Flush already running (mutex-guarded skip) for appointment $appointmentId")
                }
            } catch (e: Exception) {
                LogHelper.logAsync("Error processing appointment $appointmentId: ${e.message}")
            } finally {
                isFlushingOffline = false
            }
        }
    }

    /**
     * Flushes offline audio for the given appointment.
     */
    private suspend fun flushOfflineAudio(appointmentId: UUID, audioUploader: AudioUploader) {
        LogHelper.logAsync("Flushing offline audio for appointment $appointmentId")
        val tempOutput = ByteArrayOutputStream()
        DesktopAudioUploader.flushOfflineAudio(
            appointmentId,
            appState,
            audioUploader,
            offlineFolder,
            tempOutput
        )
        LogHelper.logAsync("Offline audio flush complete")
    }

    /**
     * Opens a WebSocket session if not already open, or waits while another connection attempt is running.
     * Returns true if connected, false otherwise.
     */
    private suspend fun openWebSocketSession(): Boolean = webSocketConnectMutex.withLock {
        if (isWebSocketOpen()) return@withLock true
        if (webSocketConnecting) {
            // Wait for the other coroutine to finish connection
            repeat(MAX_RETRY_ATTEMPTS) {
                if (isWebSocketOpen()) return@withLock true
                delay(WAIT_TIME)
            }
            return@withLock isWebSocketOpen()
        }
        // The callback given to maybeStartWebSocket completes result with true. This coroutine
        // suspends on that result, bounded by the timeout below.
        webSocketConnecting = true
        val result = CompletableDeferred<Boolean>()
        maybeStartWebSocket(scope) {
            scope.launch {
                result.complete(true)
            }
        }
        // If nothing signals within 10 seconds, the timeout is logged and the attempt counts as
        // not opened.
        val opened = try { withTimeout(10.seconds) { result.await() } } catch (e: TimeoutCancellationException) { LogHelper.logAsync("Timed out waiting for WebSocket to open"); false }
        webSocketConnecting = false
        opened
    }

    fun stop() {
        // After cancelling, the scope cannot run new work, so calling start again launches
        // nothing.
        scope.cancel()
    }

    private fun getNextAppointmentFolder(): File? {
        // Oldest by modification time goes first. The result is null when offlineFolder cannot be
        // listed or holds no matching directory.
        return offlineFolder.listFiles { it -> it.isDirectory && !it.name.endsWith("_done") }
            ?.sortedBy { it.lastModified() }
            ?.firstOrNull()
    }
}
