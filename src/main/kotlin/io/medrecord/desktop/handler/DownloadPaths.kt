/*
 * Builds local paths for downloaded update installers in a folder under the user's home directory.
 */
package io.medrecord.desktop.handler

import java.io.File

object DownloadPaths {

    private const val FOLDER_NAME = "Downloads/HealthTalkUpdates"
    private const val FILE_PREFIX = "HealthTalk-Desktop"

    fun getDownloadDir(): File {
        val dir = File(System.getProperty("user.home"), FOLDER_NAME)
        // Missing folders, including parents, are created whenever a path is requested.
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun getInstallerFile(version: String?): File {
        // A null version becomes the literal suffix unknown, so every unversioned download shares
        // one file name.
        val versionSuffix = version ?: "unknown"
        return File(
            getDownloadDir(),
            "$FILE_PREFIX-$versionSuffix.msi"
        )
    }
}
