/*
 * Buffers recorded audio bytes, turns each full buffer into a WAV and uploads it for the current
 * appointment, writing it to disk when it can't be uploaded. appendToUploadBuffer takes live
 * chunks. handleWavUpload chooses between upload and disk, uploadOrFallback and tryUploadWithRetry
 * do the upload with retries, and saveOffline writes files into a folder per appointment.
 * flushOfflineAudio later sends those files in name order, deletes each one that uploads, then
 * sends what is in the live buffer. bufferLock guards the shared buffer, and uploadMutex runs
 * handleWavUpload calls one at a time.
 */
package io.medrecord.desktop.helper

import io.medrecord.desktop.api.AudioUploader
import io.medrecord.desktop.state.AppState
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Guards the write, size check and reset of the upload buffer in appendToUploadBuffer, so no chunk
 * is appended while the buffer is being converted and cleared.
 */
internal val bufferLock = Mutex()

/**
 * Number of leading UUID characters in each offline file name, so two saves in the same
 * millisecond still get different names.
 */
const val UNIQUE_SUFFIX_LENGTH = 8

object DesktopAudioUploader {

    /**
     * Default buffer size, in bytes, at which appendToUploadBuffer cuts a WAV.
     */
    private const val DEFAULT_UPLOAD_THRESHOLD_BYTES = 2000000

    /**
     * Held for all of handleWavUpload, so a second WAV waits until the first has been uploaded or
     * saved.
     */
    private val uploadMutex = Mutex()

    // Connectivity check made before each chunk upload.
    internal var isOnline: (String) -> Boolean = { serverUrl ->
        io.medrecord.desktop.helper.isNetworkAvailable(serverUrl)
    }

    /**
     * Always delegates to isOnline, so replacing that property changes every connectivity check
     * here.
     */
    private fun isNetworkAvailable(serverUrl: String): Boolean = isOnline(serverUrl)

    suspend fun appendToUploadBuffer(
        chunk: ByteArray,
        isFlushingOffline: Boolean,
        uploadBuffer: ByteArrayOutputStream,
        appState: AppState,
        audioUploader: AudioUploader?,
        currentAppointmentId: UUID?,
        offlineFolder: File,
        uploadThresholdBytes: Int = DEFAULT_UPLOAD_THRESHOLD_BYTES,
        onWavReady: ((ByteArray) -> Unit)? = null
    ) {
        // Set only inside the lock, while the upload runs after the lock is released, so new
        // chunks can keep arriving during network calls.
        var wavToUpload: ByteArray? = null

        bufferLock.withLock {
            uploadBuffer.write(chunk)
            // With the default threshold, 1,999,000 buffered bytes plus a 4,000-byte chunk make
            // 2,003,000, so the whole buffer, not just 2,000,000 bytes, becomes one WAV and the
            // buffer is emptied.
            if (uploadBuffer.size() >= uploadThresholdBytes) {
                wavToUpload = AudioCaptureHelper.convertToWav(uploadBuffer.toByteArray())
                uploadBuffer.reset()
            }
        }
        wavToUpload?.let { wav ->

            onWavReady?.invoke(wav)
            // While flushing offline the WAV still goes to onWavReady, but this call neither
            // uploads nor saves it.
            if (!isFlushingOffline) {
                handleWavUpload(
                    wavData = wav,
                    appState = appState,
                    audioUploader = audioUploader,
                    currentAppointmentId = currentAppointmentId,
                    offlineFolder = offlineFolder
                )
            }
        }
    }

    private suspend fun handleWavUpload(
        wavData: ByteArray,
        appState: AppState,
        audioUploader: AudioUploader?,
        currentAppointmentId: UUID?,
        offlineFolder: File
    ) {
        uploadMutex.withLock {
            // With no appointment the file is written straight into offlineFolder rather than a
            // subfolder, so flushOfflineAudio, which reads only appointment folders, won't pick it
            // up.
            if (currentAppointmentId == null || audioUploader == null || !isNetworkAvailable("https://consultation-service.example")) {
                saveOffline(wavData, offlineFolder, appState, currentAppointmentId)
                return
            }

            uploadOrFallback(
                wavData, currentAppointmentId, appState, audioUploader, offlineFolder
            )
        }
    }

    private suspend fun uploadOrFallback(
        wavData: ByteArray,
        appointmentId: UUID,
        appState: AppState,
        audioUploader: AudioUploader,
        offlineFolder: File
    ) {
        try {
            val success = tryUploadWithRetry(wavData, appointmentId, audioUploader, appState)
            if (!success) {
                LogHelper.logAsync("Upload failed after retries, saving offline.")
                saveOffline(wavData, offlineFolder, appState, appointmentId)
            }
        } catch (e: CancellationException) {
            // On cancellation nothing is saved offline
        } catch (e: Exception) {
            // Any other exception ends in a disk save, so the WAV is kept.
            LogHelper.logAsync("Upload failed [${e.message}], saving offline.")
            saveOffline(wavData, offlineFolder, appState, appointmentId)
        }
    }

    private suspend fun tryUploadWithRetry(
        wavData: ByteArray,
        appointmentId: UUID,
        audioUploader: AudioUploader,
        appState: AppState,
        maxRetries: Int = 3,
        delayMillis: Long = 2000
    ): Boolean {
        // return true leaves the whole function from inside repeat. With the defaults, attempt 0
        // fails and waits 2000 ms, attempt 1 fails and waits 4000 ms, and attempt 2 fails with no
        // wait, so false is returned.
        repeat(maxRetries) { attempt ->
            try {
                withContext(Dispatchers.IO) {
                    uploadWav(audioUploader, wavData, appointmentId)
                }
                return true
            } catch (e: Exception) {
                if (attempt < maxRetries - 1) {
                    // The message shows the number of the next try, counting from 1.
                    appState.showError("Network unstable — retrying upload (attempt ${attempt + 2})...")
                    kotlinx.coroutines.delay(delayMillis * (attempt + 1))
                }
            }
        }
        return false
    }

    private fun saveOffline(
        wavData: ByteArray,
        offlineFolder: File,
        appState: AppState,
        appointmentId: UUID? = null
    ) {
        try {
            val folder = if (appointmentId != null)
                getAppointmentFolder(offlineFolder, appointmentId)
            else
                offlineFolder

            if (!folder.exists()) folder.mkdirs()

            val now = System.currentTimeMillis()
            val uniqueId = UUID.randomUUID().toString().take(UNIQUE_SUFFIX_LENGTH)
            // Names begin with the millisecond time, so sorting by name in flushOfflineAudio keeps
            // save order while the timestamps have the same digit count.
            val file = File(folder, "offline_audio_${now}_${uniqueId}.wav")
            file.setLastModified(now)

            FileOutputStream(file).use { it.write(wavData) }
        } catch (e: Exception) {
            LogHelper.logAsync("Failed to save offline audio: ${e.message}")
            appState.showError("Error saving audio offline: ${e.message}")
        }
    }

    suspend fun flushOfflineAudio(
        currentAppointmentId: UUID?,
        appState: AppState,
        audioUploader: AudioUploader?,
        offlineFolder: File,
        liveBuffer: ByteArrayOutputStream
    ) {
        // With nothing to attribute or upload the files to, they stay on disk.
        if (currentAppointmentId == null || audioUploader == null) return

        val folder = getAppointmentFolder(offlineFolder, currentAppointmentId)
        // listFiles returns null on an I/O error, which is treated as no files.
        val offlineFiles = folder.listFiles { f -> f.name.startsWith("offline_audio_") }
            ?.sortedBy { it.name } ?: emptyList()

        // Offline fajlovi
        for (file in offlineFiles) {
            try {
                val wavBytes = file.readBytes()
                val success = tryUploadWithRetry(wavBytes, currentAppointmentId, audioUploader, appState)
                if (success) {
                    // A file is deleted only after a successful upload, and failed files remain
                    // for the next flush.
                    file.delete()
                } else {
                    LogHelper.logAsync("Failed to upload offline file ${file.name}, leaving it on disk.")
                }
            } catch (e: Exception) {
                LogHelper.logAsync("Error reading offline file ${file.name}: ${e.message}")
            }
        }

        // Ako više nema fajlova, obriši folder
        if (folder.listFiles().isNullOrEmpty()) {
            folder.deleteRecursively()
        }

        // Snimaj iz žive sesije
        val liveSnapshot = synchronized(liveBuffer) {
            liveBuffer.toByteArray()
        }
        // An empty buffer sends nothing; otherwise the copy goes through the same upload-or-save
        // path as live WAVs.
        if (liveSnapshot.isNotEmpty()) {
            val wavData = AudioCaptureHelper.convertToWav(liveSnapshot)
            handleWavUpload(
                wavData = wavData,
                appState = appState,
                audioUploader = audioUploader,
                currentAppointmentId = currentAppointmentId,
                offlineFolder = offlineFolder
            )
        }
    }

    /**
     * Creates the folder if it is missing, so a flush with no saved files still creates it, and
     * the empty-folder cleanup then removes it.
     */
    private fun getAppointmentFolder(baseFolder: File, appointmentId: UUID): File {
        val folder = File(baseFolder, appointmentId.toString())
        if (!folder.exists()) folder.mkdirs()
        return folder
    }

    /**
     * Returns at once, and the pipeline runs in a coroutine tied to scope that ends when scope is
     * cancelled.
     */
    fun initUploadPipeline(
        scope: CoroutineScope,
        liveBuffer: ByteArrayOutputStream,
        uploadChannel: Channel<ByteArray>,
        appendToUploadBuffer: suspend (ByteArray) -> Unit
    ) {
        scope.launch {
            runUploadPipeline(uploadChannel, liveBuffer, appendToUploadBuffer)
        }
    }
}
