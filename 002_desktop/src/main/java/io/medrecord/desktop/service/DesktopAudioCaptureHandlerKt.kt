package io.medrecord.desktop.service

/**
 * Wait time in milliseconds, shared across this package.
 */
internal const val WAIT_TIME = 500L
