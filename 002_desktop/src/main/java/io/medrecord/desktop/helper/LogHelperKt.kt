@file:JvmName("LogHelperKt")

package io.medrecord.desktop.helper

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}

internal const val NANO_SECONDS = 1_000_000

/**
 * Loki push answers a success with 204 No Content, so any other status, even 200, is logged as a
 * failure.
 */
const val SUCCESS_CODE = 204
