package io.medrecord.desktop.util

import java.security.SecureRandom

// Function to generate a random string
fun generateRandomState(): String {
    // Takes 16 characters drawn from 62 letters and digits.
    val length = 16
    // One copy of the alphabet per output character, so characters may repeat
    val charset = List(length) { ('a'..'z') + ('A'..'Z') + ('0'..'9') }.flatten().shuffled(SecureRandom())
    return charset.take(length).joinToString("")
}
