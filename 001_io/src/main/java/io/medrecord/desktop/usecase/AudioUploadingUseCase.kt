package io.medrecord.desktop.usecase

/**
 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
 */
private const val EXPIRE_TIME_OUT = 10 * 60 * 1000L
