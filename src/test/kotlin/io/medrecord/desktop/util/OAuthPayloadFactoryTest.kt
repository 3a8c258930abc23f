/*
 * Checks the OAuth request payload builders and the extraction of the code from the redirect URL.
 * The sign-in payload must carry the S256 challenge, recomputed here independently as unpadded
 * base64url of the SHA-256 of the verifier's bytes. The token payloads must carry their grant type
 * with the matching secret: the verifier and code for an exchange, and the refresh token alone for
 * a refresh.
 */
package io.medrecord.desktop.util

import kotlinx.coroutines.test.runTest
import java.security.MessageDigest
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class OAuthPayloadFactoryTest {
    private val verifier = "Ab3dEf6hIj9kLm2n"

    @Test
    fun signInPayloadCarriesTheS256ChallengeOfTheVerifier() = runTest {
        val payload = getOAuthSignInPayload(verifier)
        // toByteArray defaults to UTF-8, and the verifier is plain ASCII, so the digest input is
        // exactly its characters.
        val expected = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

        assertEquals(expected, payload.codeChallenge)
        assertEquals("S256", payload.codeChallengeMethod)
        assertEquals(REDIRECT_URI, payload.redirectUri)
    }

    @Test
    fun tokenPayloadsCarryTheGrantAndItsSecret() {
        val exchange = getTokenOAuthRequestPayload(verifier, "code-1")
        assertEquals("authorization_code", exchange.grantType)
        assertEquals("code-1", exchange.code)
        assertEquals(verifier, exchange.codeVerifier)

        val refresh = getRefreshTokenOAuthRequestPayload("rt-1")
        assertEquals("refresh_token", refresh.grantType)
        assertEquals("rt-1", refresh.refreshToken)
        assertNull(refresh.code)
    }

    @Test
    fun codeIsTakenFromTheRedirectQuery() {
        // The code is found by parameter name after another query parameter; a URL without code,
        // or a null one, gives null.
        assertEquals("c0de_9", extractCodeFromUri("http://localhost:12345/callback?state=x&code=c0de_9"))
        assertNull(extractCodeFromUri("http://localhost:12345/callback?state=x"))
        assertNull(extractCodeFromUri(null))
    }
}
