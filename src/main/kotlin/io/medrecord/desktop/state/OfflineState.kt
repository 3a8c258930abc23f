/*
 * Two mutable flags, false by default, that callers change in place.
 */
package io.medrecord.desktop.state

class OfflineState(
    var wasOffline: Boolean = false,
    var isFlushingOffline: Boolean = false
)
