package io.medrecord.desktop.handler

import kotlin.math.max

/**
 * Utility object for comparing version strings.
 *
 * Compares semantic version strings (e.g., "1.2.3") to determine if an update is available.
 */
object VersionComparator {
    /**
     * Checks if an update is available by comparing current and latest versions.
     *
     * @param current Current version string (e.g., "1.0.0")
     * @param latest Latest version string from server (e.g., "1.2.0")
     * @return True if latest version is newer than current version
     */
    fun isUpdateAvailable(current: String, latest: String): Boolean {
        // Non-numeric segments are dropped, not zeroed, so "1.x.3" compares as "1.3"; a suffix
        // such as "2-beta" drops that whole segment.
        val currentParts = current.split(".").mapNotNull { it.toIntOrNull() }
        val latestParts = latest.split(".").mapNotNull { it.toIntOrNull() }

        // Missing trailing parts count as 0, so "1.2" and "1.2.0" are equal and give false.
        for (i in 0 until max(currentParts.size, latestParts.size)) {
            val cur = currentParts.getOrElse(i) { 0 }
            val lat = latestParts.getOrElse(i) { 0 }
            if (lat > cur) return true
            if (lat < cur) return false
        }

        // Equal versions, or two unparseable strings, never report an update.
        return false
    }
}
