package io.medrecord.desktop.helper

import io.medrecord.desktop.api.AudioUploader
import io.medrecord.desktop.state.AppState
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

internal class FlushOfflineAudioBeforeStreaming(
    private val offlineFolder: File,
    private val offlineUploadThreshold: Int,
    private val currentAppointmentId: UUID?,
    private val appState: AppState,
    private val audioUploader: AudioUploader?,
    private val liveBuffer: ByteArrayOutputStream,
    private val uploadThresholdBytes: Int
) {
    suspend fun flush(){
        // Files are taken in name order, so audio is sent in the order its file names sort; an
        // unreadable folder ends the flush at once.
        val offlineFiles = offlineFolder.listFiles {
            f -> f.name.startsWith("offline_audio_")
        }?.sortedBy { it.name } ?: return
        val offlineBuffer = ByteArrayOutputStream()
        // The files whose bytes are held in offlineBuffer.
        val bufferedFiles = mutableListOf<File>()
        offlineFiles.forEach { file ->
            try {
                offlineBuffer.write(file.readBytes())
                bufferedFiles.add(file)
                if(offlineBuffer.size() >= offlineUploadThreshold) {
                    // After a failed upload the buffer is kept, and the next batch sends it again.
                    if (OfflineAudioUploader.uploadOfflineBuffer(offlineBuffer.toByteArray(), currentAppointmentId, appState, audioUploader))
                        offlineBuffer.reset()
                }
            } catch (e: Exception) {
                appState.showError("Error reading offline file: ${file.name}")
                LogHelper.logAsync("Error reading offline file: ${file.name} $e")
            } finally {
                // A file is deleted only when its bytes have been uploaded, leaving the buffer
                // empty, together with the earlier files of its batch; files still held in the
                // buffer are kept.
                if (offlineBuffer.size() == 0) {
                    file.delete()
                    bufferedFiles.onEach { it.delete() }.clear()
                }
            }
        }
        if (offlineBuffer.size() > 0) {
            if (OfflineAudioUploader.uploadOfflineBuffer(offlineBuffer.toByteArray(), currentAppointmentId, appState, audioUploader))
                bufferedFiles.forEach { it.delete() }
            offlineBuffer.reset()
        }
        // Audio captured live while the offline files were flushing is sent afterwards in threshold-sized chunks
        val (hasRemainder, remainingBytes) = synchronized(liveBuffer) {
            if(liveBuffer.size() == 0) {
                false to ByteArray(0)
            } else {
                true to liveBuffer.toByteArray().also { liveBuffer.reset() }
            }
        }
        if(hasRemainder) {
            var offset = 0
            while (offset < remainingBytes.size) {
                // With a threshold of 100 and 250 bytes left, the chunks are 0–100, 100–200 and
                // 200–250.
                val end = (offset + uploadThresholdBytes).coerceAtMost(remainingBytes.size)
                OfflineAudioUploader.uploadOfflineBuffer(remainingBytes.copyOfRange(offset, end), currentAppointmentId, appState, audioUploader)
                offset = end
            }
        }
    }
}
