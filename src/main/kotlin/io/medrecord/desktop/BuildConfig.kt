/*
 * Holds the service endpoints, identifiers, environment name and app version as fixed values.
 * Every field except TENANT_ID is a const val, so the compiler inlines it at each use site;
 * TENANT_ID is a plain val read at runtime.
 */
package io.medrecord.desktop

object BuildConfig {
    // Server and configuration settings
    val TENANT_ID =""
    const val CLIENT_ID = "YOUR_CLIENT_ID"
    const val WEB_SOCKET_URL = "wss://consultation-service.clinicapp.example/ws"
    const val ENV = "master"
    const val HEALTHTALK_BASE_URL = "https://my.voicecare.example"
    const val BASE_WEB_URL="https://app.clinicapp.example"
    const val BASE_AUTH_URL="https://auth.clinicapp.example"
    const val BASE_BE_URL="https://backend.clinicapp.example"

    const val CONSULTATION_URL = "https://consultation-service.clinicapp.example"
    const val VERSION = "1.0.18"
    const val GRAFANA_URL="https://loki.clinicapp.example/loki/api/v1/push"
}
