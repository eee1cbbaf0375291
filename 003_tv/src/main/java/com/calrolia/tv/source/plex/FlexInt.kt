package com.calrolia.tv.source.plex

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Accepts a real JSON number (`40000`) as well as a string-wrapped one
 * (`"40000"`). A fractional value is truncated to a whole number.
 *
 * Reading the string content via `.content` is explicit that we accept any of
 * these representations; a value that is not a number throws rather than
 * silently degrading to 0 or the default.
 */
object FlexInt : KSerializer<Int> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(FlexInt::class.java.name, PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int {
        val raw = decoder.jsonPrimitiveOf().content
        // Whole-number text is parsed first, so it never passes through Double. The fallback
        // truncates toward zero ("-2.5" gives -2) and clamps out-of-range values: "3000000000"
        // gives 2147483647 rather than throwing.
        return raw.toIntOrNull()
            ?: raw.toDoubleOrNull()?.toInt()
            ?: error("Plex sent '$raw' where a whole number was expected")
    }

    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)
}
