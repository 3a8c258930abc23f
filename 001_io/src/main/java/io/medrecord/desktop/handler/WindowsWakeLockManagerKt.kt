@file:JvmName("WindowsWakeLockManagerKt")

package io.medrecord.desktop.handler

/**
 * Int.MIN_VALUE is the bit pattern 0x80000000, the top bit as a signed Int.
 */
internal const val ES_CONTINUOUS = Int.MIN_VALUE // Windows API flag to persist state until cleared

internal const val ES_SYSTEM_REQUIRED = 1 // Keeps the system from sleeping

internal const val ES_DISPLAY_REQUIRED = 2 // Keeps the display turned on
