/*
 * Manages the files in the update download folder.
 */
package io.medrecord.desktop.handler

object UpdateStorageManager {

    fun clearOldInstallerFiles() {
        // Deletes every entry in the folder, not just installers.
        DownloadPaths.getDownloadDir().listFiles()?.forEach { it.delete() }
    }

    fun installerFileExists(version: String?): Boolean {
        // A null version counts as absent rather than matching the unknown-named file.
        if (version == null) return false
        return DownloadPaths
            .getInstallerFile(version)
            .exists()
    }
}
