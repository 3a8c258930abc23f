/*
 * Carries patient demographics, photo and contact data as a serializable value, and every field
 * has a default, so input with fields missing still decodes.
 */
package io.medrecord.desktop.model.event.summary

import kotlinx.serialization.Serializable

/**
 * Unlike addressList, contactList defaults to an empty list and is never null.
 */
@Serializable
data class PatientDetails(
    val name: Name? = null,
    val birthDate: String? = null,
    val gender: String? = null,
    val maritalStatus: String? = null,
    val photoBase64Data: String? = null,
    val photoContentType: String? = null,
    val addressList: List<String>? = null,
    val contactList: List<String> = emptyList(),
    val allergies: String? = null,
)
