/*
 * Hands one audio chunk and the handler's upload state to the uploader's buffering step, then
 * empties the live buffer.
 */
package io.medrecord.desktop.service

import io.medrecord.desktop.helper.DesktopAudioUploader

// Queues the chunk for upload, then clears the live buffer.
internal suspend inline fun appendChunkAndReset(
    chunk: ByteArray,
    handler: DesktopAudioCaptureHandler,
    noinline onWavReady: ((ByteArray) -> Unit)?,
) {
    with(DesktopAudioUploader) {
        appendToUploadBuffer(
            chunk = chunk,
            isFlushingOffline = handler.offlineState.isFlushingOffline,
            uploadBuffer = handler.uploadBuffer,
            appState = handler.appState,
            audioUploader = handler.audioUploader,
            currentAppointmentId = handler.currentAppointmentId,
            offlineFolder = handler.offlineFolder,
            onWavReady = onWavReady,
        )
        // The reset comes after the hand-off and holds the live buffer's own lock, so other code
        // synchronized on it can't interleave.
        synchronized(handler.liveBuffer) { handler.liveBuffer.reset() }
    }
}
