package io.medrecord.desktop.util

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

import io.medrecord.desktop.helper.ErrorLogger

import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Loads the icon from the classpath root; a missing resource is logged and then thrown, so the
 * caller never gets a placeholder painter.
 */
fun loadAppIcon(): Painter {
    val imageBitmap = runCatching {
        val resourceName = "app_icon.png"
        Thread.currentThread().contextClassLoader.getResourceAsStream(resourceName)?.use {
            it.readAllBytes().decodeToImageBitmap()
        } ?: run {
            ErrorLogger.logAsync("Resource $resourceName not found")
            error("Resource $resourceName not found")
        }
    }.getOrElse {
        throw it
    }
    return BitmapPainter(imageBitmap)
}
