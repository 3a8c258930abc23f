@file:JvmName("AudioCaptureKt")

package io.medrecord.desktop.service

import io.medrecord.desktop.helper.LogHelper
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal fun extractResource(resourcePath: String, targetDir: File): File {
    val adjustedResourcePath = "/native/$resourcePath"
    val inputStream = object {}.javaClass.getResourceAsStream(adjustedResourcePath)
        ?: run {
            LogHelper.logAsync("Resource $adjustedResourcePath not found in JAR")
            throw IllegalStateException("Resource $adjustedResourcePath not found in JAR")
        }

    val targetFile = File(targetDir, adjustedResourcePath.substringAfterLast('/'))

    inputStream.use { input ->
        Files.copy(input, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    return targetFile
}
