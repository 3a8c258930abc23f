/*
 * Serializable person record whose fields all default to null, so input may omit any.
 */
package io.medrecord.desktop.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class PersonPayload(
    val id: String? = null,
    val userId: String? = null,
    val name: HumanNamePayload? = null,
)
