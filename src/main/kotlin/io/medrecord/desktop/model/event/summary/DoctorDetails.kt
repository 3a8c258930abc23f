/*
 * Holds an optional doctor name; input lacking the name field decodes to null.
 */
package io.medrecord.desktop.model.event.summary

import kotlinx.serialization.Serializable

@Serializable
data class DoctorDetails(
    val name: String? = null,
)
