/*
 * Tests DesktopAudioCaptureHandler and the helpers around it: the WAV header, the RMS volume
 * level, chunked uploading, saving offline and the ordered upload after a reconnect. RecordingRig
 * records the uploads made through RestAudioUploader. Offline files go under a temp home per
 * appointment. DesktopAudioUploader.isOnline is global, so each test sets it and tearDown restores
 * it.
 */
package io.medrecord.desktop.service

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.medrecord.desktop.*
import io.medrecord.desktop.api.AppointmentApiService
import io.medrecord.desktop.api.impl.RestAudioUploader
import io.medrecord.desktop.handler.OfflineUploadManager
import io.medrecord.desktop.helper.AudioCaptureHelper
import io.medrecord.desktop.helper.DesktopAudioUploader
import io.medrecord.desktop.helper.runUploadPipeline
import io.medrecord.desktop.repository.AppointmentRepository
import io.medrecord.desktop.usecase.AppointmentUseCase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.io.path.createTempDirectory
import kotlin.test.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.test.runTest

class DesktopAudioCaptureHandlerTest {
    /**
     * A fresh temp home per test instance. The handler's offline folder lives inside it and is
     * deleted in tearDown.
     */
    private val home = createTempDirectory("offline").toFile()
    private val rig = RecordingRig()
    private val calls = rig.calls
    private val handler = DesktopAudioCaptureHandler(rig.appState, File(home, "HealthTalkOfflineAudio")).apply {
        audioUploader = RestAudioUploader(rig.appointmentUseCase)
        currentAppointmentId = UUID.fromString(APPT_ID)
    }
    /**
     * Saved so tearDown can restore the global online check the tests overwrite.
     */
    private val wasOnline = DesktopAudioUploader.isOnline

    @AfterTest
    fun tearDown() {
        DesktopAudioUploader.isOnline = wasOnline
        rig.close()
        home.deleteRecursively()
    }

    /**
     * Packs floats as little-endian 32-bit values, the sample layout the volume code reads.
     */
    private fun floats(vararg f: Float) =
        ByteBuffer.allocate(f.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { f.forEach { putFloat(it) } }.array()

    @Test
    fun `convertToWav writes a 44-byte float stereo 48 kHz 32-bit header`() {
        val pcm = ByteArray(16) { it.toByte() }
        val wav = AudioCaptureHelper.convertToWav(pcm)
        val h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        fun text(at: Int) = String(wav, at, 4)
        fun short(at: Int) = h.getShort(at).toInt()
        assertEquals(
            listOf("RIFF", 52, "WAVE", "fmt ", 16, 3, 2, 48_000, 384_000, 8, 32, "data", 16),
            listOf(text(0), h.getInt(4), text(8), text(12), h.getInt(16), short(20), short(22), h.getInt(24), h.getInt(28), short(32), short(34), text(36), h.getInt(40)),
        )
        // The PCM follows the 44-byte header unchanged.
        assertContentEquals(pcm, wav.copyOfRange(44, 60))
    }

    @Test
    fun `captured audio reports its RMS volume, clipped to 0 to 1`() {
        var level = -1f
        handler.setVolumeLevelListener { level = it }
        // RMS of 0.6 and −0.8 is sqrt((0.36 + 0.64) / 2) = sqrt(0.5) ≈ 0.7071.
        handler.audioDataCallback.onAudioDataAvailable(ByteBuffer.wrap(floats(0.6f, -0.8f)))
        assertEquals(0.7071f, level, 1e-4f)
        // A buffer the producer left at its limit is read from the start.
        level = -1f
        handler.audioDataCallback.onAudioDataAvailable(ByteBuffer.wrap(floats(0.6f, -0.8f)).apply { position(limit()) })
        assertEquals(0.7071f, level, 1e-4f)
        // 3 and −3 give RMS 3, which is clipped to 1.
        assertEquals(1f, AudioCaptureHelper.calculateVolume(floats(3f, -3f)))
        // Three bytes are fewer than one 4-byte float, so the level is 0.
        assertEquals(0f, AudioCaptureHelper.calculateVolume(ByteArray(3)))
    }

    @Test
    fun `chunks are uploaded as one WAV per 2 000 000 bytes`() = runTest {
        DesktopAudioUploader.isOnline = { true }
        val wavs = mutableListOf<ByteArray>()
        // UNLIMITED lets the sends complete without a consumer running yet.
        val channel = Channel<ByteArray>(Channel.UNLIMITED)
        // 1,999,996 + 8 = 2,000,004 bytes. Only the second chunk reaches 2,000,000, so both go out
        // as a single WAV of 2,000,004 + 44 bytes.
        channel.send(ByteArray(1_999_996) { 1 })
        channel.send(ByteArray(8) { 2 })
        channel.close()
        runUploadPipeline(channel, handler.liveBuffer) { appendChunkAndReset(it, handler) { wav -> wavs += wav } }

        assertEquals(listOf(2_000_004 + 44), wavs.map { it.size })
        val upload = calls.single()
        assertEquals("https://appointments-api.example/api/transcript/upload-audio", upload.url.toString())
        // ISO-8859-1 maps each byte to one char, so the binary multipart body can be searched as
        // text.
        val body = String(upload.body, Charsets.ISO_8859_1)
        assertTrue("name=appointmentId" in body && APPT_ID in body, body.take(400))
        assertTrue("name=audio" in body && "filename=\"recording.wav\"" in body && "audio/wav" in body, body.take(400))
        assertContentEquals(wavs.single().copyOfRange(44, wavs.single().size), upload.wavPcm)
        // Both buffers are empty after the upload, so the next chunk starts from zero.
        assertEquals(0, handler.uploadBuffer.size())
        assertEquals(0, handler.liveBuffer.size())
    }

    @Test
    fun `a chunk the server refuses is saved offline for a later upload`() = runTest {
        DesktopAudioUploader.isOnline = { true }
        // expectSuccess turns the 500 into a thrown exception, which sends the chunk to the
        // offline folder.
        val refusing = HttpClient(MockEngine { respond("", HttpStatusCode.InternalServerError) }) { expectSuccess = true }
        handler.audioUploader = RestAudioUploader(AppointmentUseCase(AppointmentRepository(AppointmentApiService(refusing))))
        // Exactly 2,000,000 bytes is enough to trigger an upload attempt.
        appendChunkAndReset(ByteArray(2_000_000) { 1 }, handler, null)
        assertEquals(1, File(home, "HealthTalkOfflineAudio/$APPT_ID").list()?.size)
    }

    @Test
    fun `offline chunks are saved per appointment and uploaded in name order after a reconnect`() = runTest {
        DesktopAudioUploader.isOnline = { false }
        appendChunkAndReset(ByteArray(2_000_000) { 1 }, handler, null)
        // The 2 ms pause gives the two files different millisecond timestamps in their names.
        Thread.sleep(2)
        appendChunkAndReset(ByteArray(2_000_000) { 2 }, handler, null)
        val folder = File(home, "HealthTalkOfflineAudio/$APPT_ID")
        val saved = folder.list()!!.sorted()
        assertEquals(2, saved.size)
        // Names hold a 13-digit millisecond timestamp and 8 hex characters.
        saved.forEach { assertTrue(Regex("""offline_audio_\d{13}_[0-9a-f]{8}\.wav""").matches(it), it) }
        assertTrue(calls.isEmpty())

        // Written last, but its name sorts first.
        File(folder, "offline_audio_1000000000000_ffffffff.wav").writeBytes(AudioCaptureHelper.convertToWav(ByteArray(8) { 3 }))
        DesktopAudioUploader.isOnline = { true }
        handler.onRejoinedAfterReconnect(UUID.fromString(APPT_ID)) {}
        // The reconnect uploads run in the background; waitAll blocks until they finish.
        OfflineUploadManager.waitAll()

        // Upload order follows file names: the hand-written file first, then the two saved chunks.
        assertEquals(listOf<Byte>(3, 1, 2), calls.map { it.wavPcm.first() })
        assertEquals(listOf(8, 2_000_000, 2_000_000), calls.map { it.wavPcm.size })
        // The appointment folder is removed once all its files are uploaded.
        assertFalse(folder.exists())
    }
}
