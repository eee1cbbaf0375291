package com.calrolia.tv.source.emby

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Shared `Json` instance for the Emby adapter.
 *
 * - `ignoreUnknownKeys = true` — fields that are not modelled are skipped.
 * - `isLenient = false` — only strict JSON is accepted.
 * - `explicitNulls = false` — null values are left out when writing.
 * - `coerceInputValues = false` — an explicit `null` on a non-nullable field is a
 *   decode error instead of falling back to the default.
 * - `encodeDefaults = true` — every field is written, even at its default value.
 *
 * [decode] upper-cases the first letter of every JSON object key before the serializer
 * sees it — see [canonicalKey]. `@SerialName` on each DTO field is still authoritative.
 */
internal object EmbyJson {

    val format: Json = Json {
        ignoreUnknownKeys = true
        isLenient = false
        explicitNulls = false
        coerceInputValues = false
        encodeDefaults = true
    }

    /** Decode a JSON [body] into [T] through [format], after re-casing its object keys. */
    fun <T> decode(serializer: DeserializationStrategy<T>, body: String): T =
        format.decodeFromJsonElement(serializer, canonicalise(format.parseToJsonElement(body)))

    /** Encode [value] to JSON with [format]. */
    fun <T> encode(serializer: SerializationStrategy<T>, value: T): String =
        format.encodeToString(serializer, value)

    /**
     * Recursively re-case JSON object keys so a payload may use either casing. Only the
     * first character is upper-cased: `serverVersion` becomes `ServerVersion`.
     * Elements that need no change are returned as the same instance.
     */
    fun canonicalise(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> {
            var changed = false
            val out = LinkedHashMap<String, JsonElement>(element.size)
            for ((key, value) in element) {
                val k = canonicalKey(key)
                val v = canonicalise(value)
                // Reference comparison works because canonicalKey and canonicalise return the same
                // instance when nothing changes, so no deep equality check is needed.
                if (k !== key || v !== value) changed = true
                // If a payload has both `name` and `Name`, both map to `Name` and the later key in
                // iteration order overwrites the earlier one.
                out[k] = v
            }
            if (changed) JsonObject(out) else element
        }
        is JsonArray -> {
            var changed = false
            val out = ArrayList<JsonElement>(element.size)
            for (value in element) {
                val v = canonicalise(value)
                if (v !== value) changed = true
                out.add(v)
            }
            if (changed) JsonArray(out) else element
        }
        else -> element
    }

    private fun canonicalKey(key: String): String {
        // Empty keys and keys starting with anything but a lowercase letter, such as `_id` or
        // `Id`, come back as the same instance, which is what lets canonicalise report no change.
        if (key.isEmpty() || !key[0].isLowerCase()) return key
        return key[0].uppercaseChar() + key.substring(1)
    }
}
