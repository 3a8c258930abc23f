/*
 * Two-case result of a Microsoft sign-in response: NoUser wraps a
 * SignInMicrosoftNoUserResponsePayload and Success wraps a SignInResponsePayload, so a when over
 * this class must handle both.
 */
package io.medrecord.desktop.model

import io.medrecord.desktop.model.dto.auth.SignInMicrosoftNoUserResponsePayload
import io.medrecord.desktop.model.dto.auth.SignInResponsePayload

sealed class MicrosoftSignInResponse {
    data class NoUser(
        val data: SignInMicrosoftNoUserResponsePayload
    ) : MicrosoftSignInResponse()

    data class Success(
        val data: SignInResponsePayload
    ) : MicrosoftSignInResponse()
}
