/*
 * Carries a Summary with an optional appointment name that defaults to null, serializable through
 * kotlinx.serialization.
 */
package io.medrecord.desktop.model.event.summary

import kotlinx.serialization.Serializable

@Serializable
data class SummaryEvent(
    val summary: Summary,
    val appointmentName: String? = null
)
