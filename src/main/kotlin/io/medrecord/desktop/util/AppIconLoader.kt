/*
 * Reads app_icon.png from the classpath and decodes its bytes into a BitmapPainter; when the
 * resource is missing, it logs the miss and throws IllegalStateException rather than returning a
 * fallback painter.
 */
package io.medrecord.desktop.util

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

import io.medrecord.desktop.helper.LogHelper

import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Loads the application icon from the classpath.
 */
fun loadAppIcon(): Painter {
    val resourceName = "app_icon.png"
    // Resolved through the thread context class loader
    val iconStream = Thread.currentThread().contextClassLoader.getResourceAsStream(resourceName)

    if (iconStream != null) {
        // use closes the stream once reading finishes, even if reading throws.
        val bytes = iconStream.use { it.readAllBytes() }
        return BitmapPainter(bytes.decodeToImageBitmap())
    }
    
    LogHelper.logAsync("Resource $resourceName not found")
    throw IllegalStateException("Resource $resourceName not found")
}
