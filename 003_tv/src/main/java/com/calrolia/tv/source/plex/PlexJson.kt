/*
 * Supplies the shared Json settings for Plex data, plus a helper that lets custom deserializers
 * read the current value as a raw JSON primitive, failing when the decoder is not JSON-based.
 */
package com.calrolia.tv.source.plex

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

val PlexJson = Json {
    ignoreUnknownKeys = true
    isLenient = false
    // Null properties are left out when encoding, and absent ones decode as null.
    explicitNulls = false
    coerceInputValues = false
}

internal fun Decoder.jsonPrimitiveOf(): JsonPrimitive {
    val jd = this as? JsonDecoder
        ?: error("Plex Flex* serializers require a JSON decoder; got ${this::class.simpleName}")
    return jd.decodeJsonElement().jsonPrimitive
}
