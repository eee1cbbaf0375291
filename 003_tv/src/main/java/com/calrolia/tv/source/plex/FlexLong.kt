package com.calrolia.tv.source.plex

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Accepts a real JSON number (`1466978`) as well as a string-wrapped one
 * (`"1466978"`). A fractional value is truncated to a whole number.
 *
 * Reading the string content via `.content` is explicit that we accept any of
 * these representations; a value that is not a number throws rather than
 * silently degrading to 0 or the default.
 */
object FlexLong : KSerializer<Long> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(FlexLong::class.java.name, PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): Long {
        val raw = decoder.jsonPrimitiveOf().content
        // Whole-number text is parsed first, so it never passes through Double. The fallback
        // truncates toward zero ("1466978.9" gives 1466978) and clamps values past Long range
        // instead of throwing; above 2^53 fractional text also loses precision.
        return raw.toLongOrNull()
            ?: raw.toDoubleOrNull()?.toLong()
            ?: error("Plex sent '$raw' where a whole number was expected")
    }

    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeLong(value)
}
