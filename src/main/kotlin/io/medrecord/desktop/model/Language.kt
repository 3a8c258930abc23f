/*
 * Describes a language by its code, its display name and a separate country code.
 */
package io.medrecord.desktop.model

data class Language(
    val code: String,
    val displayName: String,
    val countryCode: String
)
