package io.medrecord.desktop.util.audio

/** Little-endian byte forms of the numbers in a WAV header. */
object AudioConverter {
    /**
     * The lowest byte comes first, e.g. 44100 (0xAC44) gives 44 AC 00 00. toByte keeps the low 8
     * bits of each shift.
     */
    fun intToByteArray(value: Int): ByteArray = byteArrayOf(
        value.toByte(),
        (value shr 8).toByte(),
        (value shr 16).toByte(),
        (value shr 24).toByte()
    )

    /**
     * Lowest byte first, e.g. 16 gives 10 00.
     */
    fun shortToByteArray(value: Short): ByteArray = byteArrayOf(
        value.toInt().toByte(),
        (value.toInt() shr 8).toByte()
    )
}
