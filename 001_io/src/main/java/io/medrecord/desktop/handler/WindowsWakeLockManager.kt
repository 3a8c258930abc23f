package io.medrecord.desktop.handler

import com.sun.jna.Library
import com.sun.jna.Native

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
