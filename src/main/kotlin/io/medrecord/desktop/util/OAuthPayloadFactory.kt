/*
 * Builds the request bodies for a PKCE authorization-code sign-in and the token calls that follow
 * it. Each sign-in builder takes a code verifier, gets the shared fields from
 * getSignInCommonPayload and copies them into its own payload type, leaving the credential fields
 * blank. Only the challenge derived from the verifier goes into a sign-in request. The same
 * verifier must later be sent, together with the returned code, through
 * getTokenOAuthRequestPayload. The refresh and TOTP payloads need no verifier.
 */
package io.medrecord.desktop.util

import io.medrecord.desktop.model.dto.auth.SignInCommonRequestPayload
import io.medrecord.desktop.model.dto.auth.SignInMicrosoftRequestPayload
import io.medrecord.desktop.model.dto.auth.SignInPasswordRequestPayload
import io.medrecord.desktop.model.dto.auth.SignInSessionRequestPayload
import io.medrecord.desktop.model.dto.auth.TokenOAuthRequestPayload
import io.medrecord.desktop.model.dto.auth.TotpCodeSessionVerificationRequestPayload

/**
 * Every payload sends this same redirect through getRedirectUri, so the value in the token request
 * matches the one used at sign-in.
 */
const val REDIRECT_URI = "http://localhost:12345/callback"

/**
 * Email and password start empty and are meant to be filled in by the caller before sending.
 */
suspend fun getOAuthSignInPayload(codeVerifier: String): SignInPasswordRequestPayload {
    // Each call produces a fresh random state, so two payloads built from the same verifier carry
    // different state values.
    val signInCommonRequestPayload = getSignInCommonPayload(codeVerifier)
    return SignInPasswordRequestPayload(
        email = "",
        password = "",
        clientId = signInCommonRequestPayload.clientId,
        codeChallenge = signInCommonRequestPayload.codeChallenge,
        codeChallengeMethod = signInCommonRequestPayload.codeChallengeMethod,
        redirectUri = signInCommonRequestPayload.redirectUri,
        responseType = signInCommonRequestPayload.responseType,
        state = signInCommonRequestPayload.state,
    )
}

/**
 * The session starts empty and is meant to be filled in by the caller before sending.
 */
suspend fun getSessionSignInPayload(codeVerifier: String): SignInSessionRequestPayload {
    val signInCommonRequestPayload = getSignInCommonPayload(codeVerifier)
    return SignInSessionRequestPayload(
        session = "",
        clientId = signInCommonRequestPayload.clientId,
        codeChallenge = signInCommonRequestPayload.codeChallenge,
        codeChallengeMethod = signInCommonRequestPayload.codeChallengeMethod,
        redirectUri = signInCommonRequestPayload.redirectUri,
        responseType = signInCommonRequestPayload.responseType,
        state = signInCommonRequestPayload.state,
    )
}

/**
 * The auth code and callback URI start empty and are meant to be filled in by the caller before sending.
 */
suspend fun getMicrosoftSignInPayload(codeVerifier: String): SignInMicrosoftRequestPayload {
    val signInCommonRequestPayload = getSignInCommonPayload(codeVerifier)
    return SignInMicrosoftRequestPayload(
        authCode = "",
        callbackUri = "",
        clientId = signInCommonRequestPayload.clientId,
        responseType = signInCommonRequestPayload.responseType,
        redirectUri = signInCommonRequestPayload.redirectUri,
        codeChallenge = signInCommonRequestPayload.codeChallenge,
        codeChallengeMethod = signInCommonRequestPayload.codeChallengeMethod,
        state = signInCommonRequestPayload.state,
    )
}

suspend fun getSignInCommonPayload(codeVerifier: String): SignInCommonRequestPayload {
    // Only the challenge derived from the verifier is sent here, and codeChallengeMethod below
    // declares it as S256.
    val codeChallenge = generateCodeChallenge(codeVerifier)
    val clientID = "YOUR_CLIENT_ID"
    val redirectUri = getRedirectUri()
    val responseType = "CODE"
    // A new random state is made on each call, so a caller that wants to compare it with the value
    // on the callback must keep it from this payload.
    val state = generateRandomState()
    return SignInCommonRequestPayload(
        clientId = clientID,
        codeChallenge = codeChallenge,
        codeChallengeMethod = "S256",
        redirectUri = redirectUri,
        responseType = responseType,
        state = state,
    )
}

fun getRedirectUri(): String {
    return REDIRECT_URI
}

/**
 * The nullable code is passed through as is, so a null result from extractCodeFromUri yields a
 * request with no code; refreshToken is left empty for this grant.
 */
fun getTokenOAuthRequestPayload(codeVerifier: String, code: String?): TokenOAuthRequestPayload {
    return TokenOAuthRequestPayload(
        grantType = "authorization_code",
        clientId = "YOUR_CLIENT_ID",
        clientSecret = "",
        code = code,
        redirectUri = getRedirectUri(),
        codeVerifier = codeVerifier,
        refreshToken = "",
    )
}

/**
 * code and codeVerifier are null because the refresh grant does not use them, but the redirect is
 * still sent.
 */
fun getRefreshTokenOAuthRequestPayload(refreshToken: String): TokenOAuthRequestPayload {
    return TokenOAuthRequestPayload(
        grantType = "refresh_token",
        clientId = "YOUR_CLIENT_ID",
        clientSecret = "",
        code = null,
        redirectUri = getRedirectUri(),
        codeVerifier = null,
        refreshToken = refreshToken,
    )
}

/**
 * Wraps the code and session unchanged; neither value is checked here.
 */
fun getTotpVerificationRequestPayload(code: String, session: String): TotpCodeSessionVerificationRequestPayload {
    return TotpCodeSessionVerificationRequestPayload(
        code = code,
        session = session,
    )
}
