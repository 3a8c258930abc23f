/*
 * Orders files by last-modified time, oldest first, using millisecond timestamps.
 */
package io.medrecord.desktop.helper

import java.io.File

internal class FileLastModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
