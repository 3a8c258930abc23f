package io.medrecord.desktop.util

import androidx.compose.ui.graphics.Color

/**
 * Assigns consistent colors to speakers in the order they are first seen.
 * Uses material design color palette for light backgrounds with readable text.
 */
object SpeakerColors {

    // Subdued key colors (darker shades for keys)

    private val keyColors = listOf(
        "#9FA8DA", // Indigo (darker)
        "#81C784", // Green (darker)
        "#64B5F6", // Blue (darker)
        "#EF9A9A", // Red (darker)
        "#FFCC80", // Orange (darker)
        "#BCAAA4", // Brown (darker)
        "#FFF59D", // Yellow (darker)
        "#80DEEA", // Cyan (darker)
    )

    // Very light text colors
    private val textColors = listOf(
        "#E8EAF6", // Indigo
        "#E8F5E9", // Green
        "#E3F2FD", // Blue
        "#FFEBEE", // Red
        "#FFF3E0", // Orange
        "#EFEBE9", // Brown
        "#FFFDE7", // Yellow
        "#E0F7FA", // Cyan
    )

    /**
     * Both getters share this map, so a speaker keeps the same index for key and text colors.
     * Entries are never removed, and the map is not synchronized.
     */
    private val speakerIndexMap = mutableMapOf<String, Int>()

    /**
     * Gets the key background color for a speaker name.
     */
    fun getKeyColorForSpeaker(speaker: String): String {
        // New speakers get the next index; from the ninth speaker on, colors repeat because of the
        // modulo.
        val index = speakerIndexMap.getOrPut(speaker) { speakerIndexMap.size }
        return keyColors[index % keyColors.size]
    }

    /**
     * Gets the text background color for a speaker name.
     */
    fun getTextColorForSpeaker(speaker: String): String {
        val index = speakerIndexMap.getOrPut(speaker) { speakerIndexMap.size }
        return textColors[index % textColors.size]
    }

    /**
     * Parses a hex color string to a Compose Color.
     * Supports both #RRGGBB format (with max opacity) and #AARRGGBB format (with custom opacity).
     */
    fun parseColorHex(hex: String): Color {
        val cleanHex = hex.removePrefix("#")
        // Text that is not hex throws NumberFormatException before the length check.
        val colorLong = cleanHex.toLong(16)

        return when (cleanHex.length) {
            // Example: "81C784" becomes 0xFF81C784, which is fully opaque.
            6 -> Color(0xFF000000 or colorLong) // Add full opacity to RGB
            8 -> Color(colorLong) // Use ARGB as-is
            else -> Color.Black
        }
    }
}
