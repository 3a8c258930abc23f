/*
 * Two error cases, one carrying a labelKey, the other a rawMessage.
 */
package io.medrecord.desktop.model.error

sealed class KnownError {

    data class UserFacing(val labelKey: String) : KnownError()

    data class DeveloperOnly(val rawMessage: String) : KnownError()
}
