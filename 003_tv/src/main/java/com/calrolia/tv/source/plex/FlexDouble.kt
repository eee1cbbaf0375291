/*
 * Decodes a Double for Plex fields that may arrive as a JSON number or a numeric string, by
 * parsing the primitive's text. Encoding always writes a plain number.
 */
package com.calrolia.tv.source.plex

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Accepts a real JSON number as well as a numeric string. */
object FlexDouble : KSerializer<Double> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(FlexDouble::class.java.name, PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): Double {
        val raw = decoder.jsonPrimitiveOf().content
        // Text such as "2.5" or "1e3" parses. Anything else throws rather than defaulting to 0.
        return raw.toDoubleOrNull() ?: error("Plex sent '$raw' where a number was expected")
    }

    override fun serialize(encoder: Encoder, value: Double) = encoder.encodeDouble(value)
}
