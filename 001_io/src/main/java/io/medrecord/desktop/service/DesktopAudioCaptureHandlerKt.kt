@file:JvmName("DesktopAudioCaptureHandlerKt")

package io.medrecord.desktop.service

/**
 * Pause in milliseconds between stopping and restarting capture when settings change.
 */
const val WAIT_TIME = 500L

/**
 * Byte thresholds passed to the uploaders, one for online use and one for offline.
 */
const val ONLINE_UPLOAD_THRESHOLD = 1150000
const val OFFLINE_UPLOAD_THRESHOLD = 10500000
