/*
 * Writes AppointmentStatusType as its bare integer code and reads it back through fromValue. The
 * encoded form therefore carries numbers, such as 8 for APPROVED, instead of enum names.
 */
package io.medrecord.desktop.model.enums

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class AppointmentStatusTypeSerializer : KSerializer<AppointmentStatusType> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("AppointmentStatusType", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: AppointmentStatusType) {
        encoder.encodeInt(value.value)
    }

    override fun deserialize(decoder: Decoder): AppointmentStatusType {
        // Unknown integers decode to NONE instead of throwing, so an unrecognized code still
        // parses.
        return AppointmentStatusType.fromValue(decoder.decodeInt())
    }
}
