package io.medrecord.desktop.model.dto

import kotlinx.serialization.Serializable

/** Name parts of a person; every part is optional. */
@Serializable
data class HumanNamePayload(
    val prefix: String? = null,
    val suffix: String? = null,
    val family: String? = null,
    val firstName: String? = null,
    val initials: String? = null,
    val givenName: String? = null,
    val lastNamePrefix: String? = null,
    val lastName: String? = null,
    val partnerLastNamePrefix: String? = null,
    val partnerLastName: String? = null,
    val text: String? = null,
)
