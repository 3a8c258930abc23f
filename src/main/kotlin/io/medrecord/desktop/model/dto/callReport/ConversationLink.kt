/*
 * Serializable reference with id and name read from the serialized keys EntityId and Name, both
 * optional and defaulting to null.
 */
package io.medrecord.desktop.model.dto.callReport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConversationLink(
    @SerialName("EntityId") val entityId: String? = null,
    @SerialName("Name") val name: String? = null,
)
