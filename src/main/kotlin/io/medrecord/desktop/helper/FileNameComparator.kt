package io.medrecord.desktop.helper

import java.io.File

/**
 * Helper class to perform comparisons of [File]s based on the file's local name.
 */
class FileNameComparator : Comparator<File> {

    /**
     * Compares names with case-sensitive String ordering, so "b" sorts after "Z" and "10" before
     * "2".
     */
    override fun compare(a: File, b: File): Int =
        compareValues(a.name, b.name)
}
