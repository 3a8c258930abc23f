@file:JvmName("DesktopAudioUploaderKt")

package io.medrecord.desktop.helper

import kotlinx.coroutines.sync.Mutex

/**
 * One lock shared across the module, and it is not reentrant: a holder that locks again suspends
 * forever.
 */
internal val bufferLock = Mutex()

/**
 * Fixed length of a unique suffix.
 */
const val UNIQUE_SUFFIX_LENGTH = 8
