/*
 * Enumerates the four user roles, which serialize by their constant names, such as DOCTOR.
 */
package io.medrecord.desktop.model.enums

import kotlinx.serialization.Serializable

@Serializable
enum class MedRecordRoles {
    PATIENT, DOCTOR, BUDDY, ADMIN
}
