@file:JvmName("ErrorLoggerKt")

package io.medrecord.desktop.helper

import mu.KotlinLogging

const val SUCCESS_CODE = 204

/**
 * Send failures go to the local logger only, never back through Loki, to avoid recursion.
 */
internal val logger = KotlinLogging.logger {}

/**
 * Milliseconds-to-nanoseconds factor.
 */
internal const val NANO_SECONDS = 1_000_000
