/*
 * Carries family, first-name and free-text name parts for serialization.
 */
package io.medrecord.desktop.model.event.summary

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when any field is missing.
 */
@Serializable
data class Name(
    val family: String? = null,
    val firstName: String? = null,
    val text: String? = null,
)
