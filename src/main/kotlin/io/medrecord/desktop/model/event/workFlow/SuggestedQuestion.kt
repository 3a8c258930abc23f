/*
 * Holds an id and question text as a kotlinx-serializable value type.
 */
package io.medrecord.desktop.model.event.workFlow

import kotlinx.serialization.Serializable

@Serializable
data class SuggestedQuestion(val id: String, val question: String)
