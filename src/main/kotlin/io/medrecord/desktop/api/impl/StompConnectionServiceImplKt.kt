/*
 * Holds a file-private reconnect limit of ten, separate from the service's companion constant.
 */
package io.medrecord.desktop.api.impl

private const val MAX_RECONNECT_ATTEMPTS = 10
