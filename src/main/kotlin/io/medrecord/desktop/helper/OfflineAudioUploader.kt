/*
 * Routes recorded audio bytes to an uploader. Chunks collect in a shared buffer until a size
 * threshold is reached. The buffer is then turned into WAV and uploaded if the network check
 * passes and an appointment is set; otherwise it is saved to the offline folder. Two launchers
 * start coroutines that delegate to FlushOfflineAudioBeforeStreaming and UploadPipeline.
 * uploadOfflineBuffer uploads one in-memory buffer and returns false on failure.
 */
package io.medrecord.desktop.helper

import io.medrecord.desktop.api.AudioUploader
import io.medrecord.desktop.service.ONLINE_UPLOAD_THRESHOLD
import io.medrecord.desktop.state.AppState

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

object OfflineAudioUploader {

    suspend fun uploadOfflineBuffer(
        buffer: ByteArray,
        currentAppointmentId: UUID?,
        appState: AppState,
        audioUploader: AudioUploader?
    ): Boolean {
        // With no appointment the buffer is discarded without uploading or reporting. Only a
        // failed upload returns false, so the caller keeps the audio it came from.
        currentAppointmentId ?: return true
        return try {
            val wavData = AudioCaptureHelper.convertToWav(buffer)
            // A null uploader sends nothing, yet the method still returns true, so the caller
            // treats the buffer as handled.
            audioUploader?.upload(wavData.inputStream(), currentAppointmentId)
            true
        } catch (e: Exception) {
            appState.showError("Error uploading offline audio: ${e.message}")
            false
        }
    }

    /**
     * The returned Job lets the caller wait for or cancel the flush before live streaming
     * proceeds.
     */
    fun flushOfflineAudioBeforeStreaming(
        scope: CoroutineScope,
        appState: AppState,
        audioUploader: AudioUploader?,
        currentAppointmentId: UUID?,
        liveBuffer: ByteArrayOutputStream,
        offlineFolder: File,
        uploadThresholdBytes: Int,
        offlineUploadThreshold: Int
    ): Job = scope.launch(Dispatchers.IO) {
        FlushOfflineAudioBeforeStreaming(
            offlineFolder,
            offlineUploadThreshold,
            currentAppointmentId,
            appState,
            audioUploader,
            liveBuffer,
            uploadThresholdBytes
        ).flush()
    }

    fun initUploadPipeline(
        isFlushingOfflineProvider: () -> Boolean,
        scope: CoroutineScope,
        liveBuffer: ByteArrayOutputStream,
        uploadChannel: Channel<ByteArray>,
        appendToUploadBuffer: suspend (ByteArray) -> Unit
    ) {
        // This runs on the scope's own dispatcher rather than IO, and no Job is returned, so the
        // pipeline lives as long as the scope.
        scope.launch {
            UploadPipeline(uploadChannel, isFlushingOfflineProvider, liveBuffer, appendToUploadBuffer).run()
        }
    }

    suspend fun appendToUploadBuffer(
        chunk: ByteArray,
        uploadBuffer: ByteArrayOutputStream,
        uploadThresholdBytes: Int = ONLINE_UPLOAD_THRESHOLD,
        appState: AppState,
        audioUploader: AudioUploader?,
        currentAppointmentId: UUID?,
        offlineFolder: File,
        onWavReady: ((ByteArray) -> Unit)? = null
    ) {
        var wavDataToUpload: ByteArray? = null

        // Write, size check, snapshot and reset happen under one lock, so concurrent appenders
        // cannot lose a chunk between snapshot and reset. For example, with a threshold of 100, a
        // buffer at 80 and a 30-byte chunk, all 110 bytes become one WAV and the buffer empties.
        synchronized(uploadBuffer) {
            uploadBuffer.write(chunk)
            if (uploadBuffer.size() >= uploadThresholdBytes) {
                wavDataToUpload = AudioCaptureHelper.convertToWav(uploadBuffer.toByteArray())
                uploadBuffer.reset()
            }
        }

        // The upload runs outside the lock, so a slow network does not block other writers.
        wavDataToUpload?.let { data ->
            onWavReady?.invoke(data)

            // A missing appointment sends the audio to local storage even when the network is up.
            if (isNetworkAvailable("https://consultation-service.example") && currentAppointmentId != null) {
                try {
                    withContext(Dispatchers.IO) {
                        audioUploader?.upload(data.inputStream(), currentAppointmentId)
                    }
                } catch (e: CancellationException) {
                    // Cancelled uploads are dropped without reporting or saving
                } catch (e: Exception) {
                    LogHelper.logAsync("Upload failed: ${e.message}")
                    appState.showError("Error uploading audio: ${e.message}")
                    // A failed upload falls back to the offline folder, so the audio is kept for a
                    // later flush.
                    AudioCaptureHelper.saveWavLocally(data, appState, offlineFolder)
                }
            } else {
                AudioCaptureHelper.saveWavLocally(data, appState, offlineFolder)
            }
        }
    }
}
