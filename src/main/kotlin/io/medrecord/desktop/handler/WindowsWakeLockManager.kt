package io.medrecord.desktop.handler

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Int.MIN_VALUE is the bit pattern 0x80000000, the top bit as a signed Int.
 */
internal const val ES_CONTINUOUS = Int.MIN_VALUE // Windows API flag to persist state until cleared

internal const val ES_SYSTEM_REQUIRED = 1 // Keeps the system from sleeping

internal const val ES_DISPLAY_REQUIRED = 2 // Keeps the display turned on

class WindowsWakeLockManager : WakeLockManager {
    private val kernel32 = Native.load("kernel32", Kernel32::class.java)

    override fun acquire() {
        // ES_CONTINUOUS makes the flags persist for this thread until the next call changes them.
        kernel32.SetThreadExecutionState(ES_SYSTEM_REQUIRED or ES_DISPLAY_REQUIRED or ES_CONTINUOUS)
    }

    override fun release() {
        // Passing ES_CONTINUOUS alone clears the earlier requirements on this thread.
        kernel32.SetThreadExecutionState(ES_CONTINUOUS)
    }

    private interface Kernel32 : Library {
        fun SetThreadExecutionState(esFlags: Int): Int
    }
}
