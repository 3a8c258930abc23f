/*
 * Opens a URL in the system browser through AWT Desktop, after checking that the desktop and its
 * BROWSE action are supported.
 */
package io.medrecord.desktop.util

import io.medrecord.desktop.i18n.Labels

import java.awt.Desktop
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

class DesktopUrlLauncher : UrlLauncher {
    @Throws(IOException::class, URISyntaxException::class)
    override suspend fun openUrl(url: String) {
        val desktop = getSupportedDesktop()
        // URI(url) throws URISyntaxException for a malformed string before the browser is
        // involved; browse itself can throw IOException.
        desktop.browse(URI(url))
    }

    @Throws(UnsupportedOperationException::class)
    private fun getSupportedDesktop(): Desktop {
        // Neither check returns null; each unsupported case throws UnsupportedOperationException
        // with a message looked up by key.
        if (!Desktop.isDesktopSupported()) {
            throw UnsupportedOperationException(Labels.static("error.desktop.not.supported"))
        }

        val desktop = Desktop.getDesktop()
        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            throw UnsupportedOperationException(Labels.static("error.desktop.browsing.not.supported"))
        }

        return desktop
    }
}
