/*
 * Serializable section record with an owning userId, where id and isDefault may be null and
 * language defaults to "en".
 */
package io.medrecord.desktop.model.dto.appointment

import kotlinx.serialization.Serializable

@Serializable
data class SectionPayload(
    val id: String? = null,
    val name: String,
    val propertyName: String,
    val description: String,
    val language: String = "en",
    val userId: String,
    val isDefault: Boolean? = null
)
