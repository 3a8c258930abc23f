/*
 * Holds one word's text, with optional sentAt and start values that default to null when absent.
 */
package io.medrecord.desktop.model.event.summary

import kotlinx.serialization.Serializable

@Serializable
data class Word(
    val text: String,
    val sentAt: String? = null,
    val start: Int? = null,
)
