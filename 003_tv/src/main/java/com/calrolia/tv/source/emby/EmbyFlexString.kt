package com.calrolia.tv.source.emby

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/**
 * An Emby string that is read from any JSON primitive, so a bare number is taken as its text,
 * while a bare boolean is rejected with a clear error.
 */
object EmbyFlexString : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.calrolia.tv.source.emby.EmbyFlexString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        // This only works with kotlinx JSON. Any other format fails at runtime with
        // IllegalStateException, not a decode error.
        val jd = (decoder as? JsonDecoder) ?: error(
            "EmbyFlexString requires a JSON decoder; got ${decoder::class.simpleName}",
        )
        // jsonPrimitive throws if an object or array arrives where the string belongs.
        val primitive = jd.decodeJsonElement().jsonPrimitive
        // Tell "a bool" from "a string whose content looks like a bool". `{"Name": true}`
        // arrives as a primitive whose content is "true" and which is not a JSON string;
        // diagnosing on content alone would reject the string "true", so exclude real
        // strings first.
        check(primitive.isString || (primitive.content != "true" && primitive.content != "false")) {
            "Emby sent the boolean '${primitive.content}' where an id was expected"
        }
        // A bare number comes back as its text, so 42 becomes "42".
        return primitive.content
    }

    override fun serialize(encoder: Encoder, value: String) {
        // This always writes a JSON string, so a value read from the number 42 is written back as
        // "42".
        encoder.encodeString(value)
    }
}
