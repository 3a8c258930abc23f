/*
 * Lets kotlinx.serialization store an OffsetDateTime as a single ISO-8601 string that keeps its
 * offset, written with toString and read back with OffsetDateTime.parse.
 */
package io.medrecord.desktop.util

import java.time.OffsetDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object OffsetDateTimeSerializer : KSerializer<OffsetDateTime> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("OffsetDateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: OffsetDateTime) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): OffsetDateTime {
        // Text without an offset, or in any other format, makes parse throw
        // DateTimeParseException, which is not caught here.
        return OffsetDateTime.parse(decoder.decodeString())

    }
}
