package io.medrecord.desktop.helper

import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.util.audio.AudioConverter
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

const val SAMPLE_RATE = 48000 // Sample rate

/**
 * Must stay 32 while calculateVolume reads samples as floats.
 */
const val BITS_PER_SAMPLE = 32 // Bits per sample (16# --> int, 32# --> float)

const val CHANNELS = 2 // Number of audio channels

/**
 * 3 marks IEEE float samples, so it must change together with BITS_PER_SAMPLE.
 */
const val AUDIO_FORMAT = 3 // Audio Format (1# --> PCM, 3# --> Floating Point PCM)

/**
 * Utility functions for audio capture and processing.
 *
 * Provides helper methods for:
 * - Volume calculation from audio data
 * - Audio format conversion (raw PCM to WAV)
 * - Local audio file storage
 */
object AudioCaptureHelper {
    /**
     * Calculates the volume level from raw audio data.
     *
     * Computes the Root Mean Square (RMS) of the audio samples and normalizes it to a range
     * suitable for UI visualization (typically 0.0 to 1.0).
     *
     * @param audioData The raw audio data as a byte array.
     * @return The calculated volume level as a Float.
     */
    fun calculateVolume(audioData: ByteArray): Float {
        // Samples are read as 32-bit little-endian floats, matching the WAV format written below;
        // trailing bytes short of four are ignored.
        val byteBuffer = ByteBuffer.wrap(audioData).order(ByteOrder.LITTLE_ENDIAN)
        val floatBuffer = byteBuffer.asFloatBuffer()
        val samples = FloatArray(floatBuffer.limit())
        floatBuffer.get(samples)

        // Compute the RMS (root mean square) of the amplitude samples
        var sumOfSquares = 0f
        for (sample in samples) {
            // Float accumulation; for a 48 kHz stereo buffer of 9600 samples the sum stays well
            // within range.
            sumOfSquares += sample * sample
        }
        // An empty or under-four-byte buffer yields 0 rather than dividing by zero.
        val rms = if (samples.isNotEmpty()) {
            sqrt(sumOfSquares / samples.size)
        } else {
            0f
        }

        // Normalize the RMS value to a suitable range for visualization (e.g., 0 to 1)
        return rms.coerceIn(0f, 1f)
    }

    /**
     * Saves WAV audio data to a local file in the offline recordings folder.
     *
     * @param wavData The WAV audio data as a byte array.
     * @param appState The application state for error handling.
     * @param offlineFolder The folder to save the audio file in.
     */
    fun saveWavLocally(wavData: ByteArray, appState: AppState, offlineFolder: File) {
        try {
            // Millisecond timestamps name the file; two saves in the same millisecond overwrite
            // each other.
            val fileName = "offline_audio_${System.currentTimeMillis()}.wav"
            val audioFile = File(offlineFolder, fileName)
            audioFile.writeBytes(wavData)
        } catch (e: Exception) {
            // Failures are reported to the UI, not thrown, so callers cannot tell the write
            // failed.
            appState.showError("Error saving audio locally: ${e.message}")
        }
    }

    /**
     * Converts PCM32LE audio data to WAV format.
     *
     * Creates a complete WAV file with appropriate headers from raw PCM32LE data.
     *
     * @param audioData The raw PCM32LE audio data.
     * @return WAV file as a byte array (including headers)
     */

    fun convertToWav(audioData: ByteArray): ByteArray {
        val wavOutputStream = ByteArrayOutputStream()
        wavOutputStream.write("RIFF".toByteArray())
        // RIFF size is the file length minus 8: 36 header bytes after it plus the data.
        wavOutputStream.write(AudioConverter.intToByteArray(36 + audioData.size))
        wavOutputStream.write("WAVE".toByteArray())
        wavOutputStream.write("fmt ".toByteArray())
        wavOutputStream.write(AudioConverter.intToByteArray(16))  // fmt chunk size in bytes
        wavOutputStream.write(AudioConverter.shortToByteArray(AUDIO_FORMAT.toShort()))
        wavOutputStream.write(AudioConverter.shortToByteArray(CHANNELS.toShort()))
        wavOutputStream.write(AudioConverter.intToByteArray(SAMPLE_RATE))
        // Byte rate: 48000 * 2 * 4 = 384000 bytes per second.
        wavOutputStream.write(AudioConverter.intToByteArray((SAMPLE_RATE * CHANNELS * (BITS_PER_SAMPLE / 8))))
        // Block align: 2 channels * 32 bits / 8 = 8 bytes per frame.
        wavOutputStream.write(AudioConverter.shortToByteArray(((CHANNELS * BITS_PER_SAMPLE) / 8).toShort()))
        wavOutputStream.write(AudioConverter.shortToByteArray(BITS_PER_SAMPLE.toShort()))
        wavOutputStream.write("data".toByteArray())
        // The data size must be the raw byte count; the input is assumed already interleaved float
        // frames.
        wavOutputStream.write(AudioConverter.intToByteArray(audioData.size))
        wavOutputStream.write(audioData)
        return wavOutputStream.toByteArray()
    }
}
