/*
 * Suspending contract for opening a URL; implementations may throw IOException or
 * URISyntaxException.
 */
package io.medrecord.desktop.util

import java.io.IOException
import java.net.URISyntaxException

interface UrlLauncher {
    @Throws(IOException::class, URISyntaxException::class)
    suspend fun openUrl(url: String)
}
