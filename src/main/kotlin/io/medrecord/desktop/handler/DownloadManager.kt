/*
 * Thin delegate that resolves installer file locations through DownloadPaths.
 */
package io.medrecord.desktop.handler

import java.io.File

object DownloadManager {

    fun getInstallerFile(
        version: String?
    ): File = DownloadPaths.getInstallerFile(version)

}
