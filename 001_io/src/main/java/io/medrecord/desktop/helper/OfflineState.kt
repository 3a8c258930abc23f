package io.medrecord.desktop.helper

/**
 * Both flags are mutable and unsynchronized; they carry no lock of their own.
 */
class OfflineState(
    var wasOffline: Boolean = false,
    var isFlushingOffline: Boolean = false,
)
