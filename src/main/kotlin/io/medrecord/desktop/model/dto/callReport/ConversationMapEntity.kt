/*
 * Serializable entity record tied to a message id, with text, an optional start/end span, links
 * and category; every field defaults to null.
 */
package io.medrecord.desktop.model.dto.callReport

import kotlinx.serialization.Serializable

@Serializable
data class ConversationMapEntity(
    val displayText: String? = null,
    val inputText: String? = null,
    val messageId: String? = null,
    val entityStartEndPoint: EntityStartEndPoint? = null,
    val links: List<ConversationLink>? = null,
    val category: String? = null
) {
    /**
     * Either bound may be null, so consumers must handle a partial span.
     */
    @Serializable
    data class EntityStartEndPoint(
        val start: Int? = null,
        val end: Int? = null
    )
}
