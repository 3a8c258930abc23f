/*
 * Tests the offline audio flush paths. OfflineAudioFlushHandler scans an offline folder on a
 * timer. For an appointment folder it sets the status, joins the call over STOMP, uploads the WAVs
 * in file-name order, sends process-stream, closes the socket and deletes the folder. RecordingRig
 * records HTTP calls and, given a StompServer, the frames sent. The second test calls
 * OfflineAudioUploader directly to show that files survive a failed upload and are removed once
 * one succeeds.
 */
package io.medrecord.desktop.helper

import io.medrecord.desktop.APPT_ID
import io.medrecord.desktop.RecordingRig
import io.medrecord.desktop.StompServer
import io.medrecord.desktop.api.AudioUploader
import io.medrecord.desktop.awaitTrue
import io.medrecord.desktop.i18n.Labels
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.test.runTest

class OfflineAudioFlushHandlerTest {

    @Test
    fun `an old offline folder is flushed - status 32, join, uploads in name order, process-stream, socket closed`() = runTest {
        // The rig gets a STOMP server here so socket frames and the connection's closed state can
        // be inspected.
        val rig = RecordingRig(StompServer())
        val offline = createTempDirectory("offline").toFile()
        // The folder is named by the appointment id, which the flusher uses as the appointment to
        // upload to.
        val folder = File(offline, APPT_ID).apply { mkdirs() }
        File(folder, "offline_audio_2000000000000_bbbbbbbb.wav").writeBytes(AudioCaptureHelper.convertToWav(ByteArray(8) { 2 }))
        // Written second but with the smaller timestamp in its name, so upload order follows
        // names, not write order. The PCM fill byte (1 or 2) identifies each file in the calls.
        File(folder, "offline_audio_1000000000000_aaaaaaaa.wav").writeBytes(AudioCaptureHelper.convertToWav(ByteArray(8) { 1 }))
        // Wired as App.kt wires it.
        val flusher = OfflineAudioFlushHandler(
            appState = rig.appState,
            offlineFolder = offline,
            audioUploaderProvider = { rig.audio.offlineAudioUploader },
            isNetworkAvailable = { true },
            isWebSocketOpen = { rig.webSocket.isWebsocketOpen() },
            maybeStartWebSocket = { scope, cb -> rig.webSocket.maybeStartWebSocket(scope, cb) },
            stopWebSocket = { scope -> rig.webSocket.stopWebSocket(scope) },
            isAppointmentActive = { rig.appState.audioCaptureState.isRecording },
            checkIntervalMs = 50L,
            uploadingUseCase = rig.audio,
            appointmentViewModel = rig.appointments,
        )
        // The finally block stops the poller and closes the rig even when an await times out, so
        // no timer outlives the test.
        try {
            flusher.start()
            awaitTrue("process-stream") { rig.server!!.sent("/app/transcript/process-stream").isNotEmpty() }
            awaitTrue("socket closed") { rig.server!!.connections.single().isClosed }
        } finally {
            flusher.stop()
            rig.close()
        }

        val upload = "POST https://appointments-api.example/api/transcript/upload-audio"
        val status = "PATCH https://appointments-api.example/api/appointment/update-status?appointmentId=$APPT_ID&status=32"
        // The status PATCH comes before both uploads.
        assertEquals(listOf(status, upload, upload), rig.calls.map { "$it" })
        // The first PCM byte of each upload is 1 and then 2, matching the name order of the files.
        assertEquals(listOf<Byte>(1, 2), rig.calls.drop(1).map { it.wavPcm.first() })

        // The second line of each SEND frame is its destination header, so this lists the
        // destinations in send order.
        val frames = rig.server!!.frames.filter { it.startsWith("SEND") }.map { it.lines()[1] }
        assertEquals(listOf("destination:/app/transcript/join-call", "destination:/app/transcript/process-stream"), frames)
        val lang = Labels.selectedLanguage.value.code
        // Both payloads carry the language code selected in Labels.
        assertEquals("""{"callId":"$APPT_ID","language":"$lang"}""", rig.server!!.sent("/app/transcript/join-call").single().toString())
        assertEquals("""{"appointmentId":"$APPT_ID","language":"$lang"}""", rig.server!!.sent("/app/transcript/process-stream").single().toString())
        // Once its files are uploaded the folder is gone, so it is never picked again.
        assertFalse(folder.exists())
        offline.deleteRecursively()
    }

    @Test
    fun `offline files flushed before streaming are kept while the upload fails and deleted once it succeeds`() = runTest {
        val rig = RecordingRig()
        val folder = createTempDirectory("offline").toFile()
        (1..3).forEach { File(folder, "offline_audio_$it.wav").writeBytes(ByteArray(4)) }
        var refuse = true
        val uploader = object : AudioUploader {
            override suspend fun upload(blob: InputStream, appointmentId: UUID) { if (refuse) error("server error") }
        }
        // A batch is uploaded at 8 bytes, two files; the third goes in the final batch.
        suspend fun flush() = OfflineAudioUploader.flushOfflineAudioBeforeStreaming(
            this, rig.appState, uploader, UUID.fromString(APPT_ID), ByteArrayOutputStream(), folder, 8, 8,
        ).join()
        // Every upload throws, so no file is deleted.
        flush()
        assertEquals(3, folder.list()!!.size)
        refuse = false
        // The same folder flushed again with uploads succeeding removes every file.
        flush()
        assertEquals(0, folder.list()!!.size)
        rig.close()
        folder.deleteRecursively()
    }
}
