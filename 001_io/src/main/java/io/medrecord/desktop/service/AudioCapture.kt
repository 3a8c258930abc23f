package io.medrecord.desktop.service

import io.medrecord.desktop.helper.ErrorLogger

import java.io.File
import java.nio.ByteBuffer

object AudioCapture {
    init {
        // Extract the bundled native library to the temp directory and load it
        try {
            val tempDir = File(System.getProperty("java.io.tmpdir"))
            val dllFile = extractResource("AudioCapture.dll", tempDir)
            System.load(dllFile.absolutePath)
        } catch (e: UnsatisfiedLinkError) {
            ErrorLogger.logAsync("Failed to load native library: ${e.message}")
        }
    }

    @Suppress("FunctionName", "KotlinJniMissingFunction", "SpellCheckingInspection")
    external fun startCapture(includeSystemAudio: Boolean = true, microphoneName: String = "")

    @Suppress("FunctionName", "KotlinJniMissingFunction", "SpellCheckingInspection")
    external fun stopCapture()

    @Suppress("FunctionName", "KotlinJniMissingFunction", "SpellCheckingInspection")
    external fun registerAudioDataCallback(callback: AudioDataCallback)

    interface AudioDataCallback {
        @Suppress("unused", "FunctionName", "SpellCheckingInspection")
        fun onAudioDataAvailable(data: ByteBuffer)
    }
}
