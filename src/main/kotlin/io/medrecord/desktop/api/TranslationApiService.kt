/*
 * Downloads the translation table for one language with a single GET and decodes the body as a map
 * whose values are string-to-string maps.
 */
package io.medrecord.desktop.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class TranslationApiService(private val httpClient: HttpClient) {
    /**
     * The language string becomes the last path segment of the request URL.
     */
    suspend fun fetchTranslations(language: String): Map<String, HashMap<String, String>> {
        val builder = HttpRequestBuilder().apply {
            url("https://backend.clinic-portal.example/public/translation/lang/${language}")
            method = HttpMethod.Get
        }
        val statement = HttpStatement(builder, httpClient)
        val response: HttpResponse = statement.execute()
        return response.body()
    }
}
