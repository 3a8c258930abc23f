package io.medrecord.desktop.handler

object UpdateUrls {
    private const val BASE_URL =
        "https://updates.example/desktop-app"

    /**
     * An empty suffix resolves to ".../latest-version.json".
     */
    private val envSuffix: String
        get() = ""

    fun getVersionMetadataUrl(): String {
        return "$BASE_URL/latest-version$envSuffix.json"
    }
}
