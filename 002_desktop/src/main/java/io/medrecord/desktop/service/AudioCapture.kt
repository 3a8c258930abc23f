package io.medrecord.desktop.service

import io.medrecord.desktop.helper.LogHelper
import java.io.File
import java.nio.ByteBuffer

internal object AudioCapture {
    external fun startCapture(
        includeSystemAudio: Boolean = true,
        microphoneName: String = ""
    )

    external fun stopCapture()

    external fun registerAudioDataCallback(callback: AudioDataCallback)

    interface AudioDataCallback {
        fun onAudioDataAvailable(data: ByteBuffer)
    }

    init {
        // Extract the bundled native library to the temp directory and load it
        try {
            val tempDir = File(System.getProperty("java.io.tmpdir"))
            val dllResourcePath = "AudioCapture.dll"
            val libraryFile = extractResource(dllResourcePath, tempDir)
            System.load(libraryFile.absolutePath)
        } catch (e: UnsatisfiedLinkError) {
            LogHelper.logAsync("Failed to load native library: ${e.message}")
        }
    }
}
