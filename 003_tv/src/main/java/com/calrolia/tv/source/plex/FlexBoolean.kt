package com.calrolia.tv.source.plex

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Accepts a real JSON boolean (`true`) as well as numeric (`1`) or string
 * (`"1"`/`"true"`) forms. Any number other than zero reads as `true`.
 *
 * Reading the string content via `.content` is explicit that we accept any of
 * these representations; a value that is neither a boolean nor a number
 * throws rather than degrading to `false`.
 */
object FlexBoolean : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(FlexBoolean::class.java.name, PrimitiveKind.BOOLEAN)

    override fun deserialize(decoder: Decoder): Boolean {
        // Lowercasing lets "TRUE" and "True" match the literal cases below.
        val raw = decoder.jsonPrimitiveOf().content.lowercase()
        // Other numeric text is compared with zero, so "2" reads true and "0.0" false; non-numeric
        // text such as "yes" throws.
        return when (raw) {
            "true", "1" -> true
            "false", "0" -> false
            else -> raw.toDoubleOrNull()?.let { it != 0.0 }
                ?: error("Plex sent '$raw' where a boolean was expected")
        }
    }

    /**
     * Always writes a real JSON boolean, whichever form was read.
     */
    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)
}
