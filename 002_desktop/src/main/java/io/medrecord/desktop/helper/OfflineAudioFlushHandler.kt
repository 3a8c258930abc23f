package io.medrecord.desktop.helper

/**
 * Long literal so it can be passed where a Long is expected without conversion.
 */
const val WAIT_TIME = 500L
const val MAX_RETRY_ATTEMPTS = 20
