package io.medrecord.desktop

/**
 * Constants are fixed at compile time; TENANT_ID is a val rather than a const, so it is read at
 * runtime.
 */
object BuildConfig {
    const val VERSION = "1.0.15"
    /**
     * Placeholder value; authentication calls depend on it being set to a real client id.
     */
    const val CLIENT_ID = "YOUR_CLIENT_ID"
    const val BASE_BE_URL = "https://backend.vendor.example"
    const val BASE_AUTH_URL = "https://auth.vendor.example"
    const val BASE_WEB_URL = "https://app.vendor.example"
    const val CONSULTATION_URL = "https://consultation.vendor.example"
    const val WEB_SOCKET_URL = "wss://consultation.vendor.example/ws"
    val TENANT_ID = ""
    const val HEALTHTALK_BASE_URL = "https://portal.vendor.example"
    const val GRAFANA_URL = "https://logs.vendor.example/loki/api/v1/push"

}
