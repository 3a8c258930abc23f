/*
 * Mirrors MicrosoftSignInResponse, but Success holds a SignInResult instead of the raw response
 * payload, and NoUser keeps the same payload type.
 */
package io.medrecord.desktop.model

import io.medrecord.desktop.model.auth.SignInResult
import io.medrecord.desktop.model.dto.auth.SignInMicrosoftNoUserResponsePayload

sealed class MicrosoftSignInResult {
    data class NoUser(
        val data: SignInMicrosoftNoUserResponsePayload
    ) : MicrosoftSignInResult()

    data class Success(
        val data: SignInResult
    ) : MicrosoftSignInResult()
}
