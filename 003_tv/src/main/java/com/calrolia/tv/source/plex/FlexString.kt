package com.calrolia.tv.source.plex

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Reads any JSON primitive (string or number) as its string content, so a field
 * typed as [String] also accepts a bare number.
 */
object FlexString : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.calrolia.tv.source.plex.FlexString", PrimitiveKind.STRING)

    /**
     * A numeric value comes back as its literal text, so 12345 and "12345" both yield the string
     * 12345.
     */
    override fun deserialize(decoder: Decoder): String = decoder.jsonPrimitiveOf().content

    /**
     * Always writes a JSON string, so a value read from a bare number is written back quoted.
     */
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}
