/*
 * Holds a notification type string and an appointment id, both required.
 */
package io.medrecord.desktop.model.dto

import kotlinx.serialization.Serializable

/**
 * Property names are used unchanged as the serialized field names.
 */
@Serializable
data class StompNotification(
    val stompNotificationType: String,
    val appointmentId: String,
)
