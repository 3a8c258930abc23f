package io.medrecord.desktop.service

import io.medrecord.desktop.helper.LogHelper
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Extracts a resource from JAR into the target directory.
 *
 * @param resourcePath Path to the resource within resources/native
 * @param targetDir Directory where the resource will be extracted
 * @return The extracted target file
 * @throws IllegalStateException if resource is not found in JAR
 */
internal fun extractResource(resourcePath: String, targetDir: File): File {
    // Every lookup is rooted at /native on the classpath, so callers pass paths relative to it.
    val adjustedResourcePath = "/native/$resourcePath"
    val inputStream = object {}.javaClass.getResourceAsStream(adjustedResourcePath)
        ?: run {
            // The failure is logged before throwing so a missing native resource leaves a trace
            // even if the caller swallows the exception.
            LogHelper.logAsync("Resource $adjustedResourcePath not found in JAR")
            throw IllegalStateException("Resource $adjustedResourcePath not found in JAR")
        }

    // Only the last path segment is kept, so nested resources with the same file name overwrite
    // each other in targetDir.
    val targetFile = File(targetDir, adjustedResourcePath.substringAfterLast('/'))

    inputStream.use { input ->
        Files.copy(input, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    return targetFile
}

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
