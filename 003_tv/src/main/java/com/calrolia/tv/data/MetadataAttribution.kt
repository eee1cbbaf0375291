package com.calrolia.tv.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

/**
 * The `metadata_attribution` block: **whether an entry carries public-metadata matches** and,
 * when it does, the notice to show the viewer about where that metadata comes from.
 *
 * `Applies` carries the notice verbatim as it was read; this type never composes attribution text
 * of its own.
 */
sealed interface MetadataAttribution {
    /** Metadata matches apply; [notice] is the provenance notice to show. */
    data class Applies(val notice: String) : MetadataAttribution
    /** The entry carries no public-metadata matches. */
    data object DoesNotApply : MetadataAttribution
    /** The block was absent, malformed, or partial. */
    data object Unknown : MetadataAttribution

    companion object {
        /**
         * Parses the `metadata_attribution` block. `applies: true` without a non-blank
         * `notice` string degrades to [Unknown], as does a missing or non-boolean `applies`.
         */
        fun read(body: String?): MetadataAttribution {
            // A null body parses as empty text and fails, so null, invalid JSON and non-object
            // JSON all give Unknown.
            val o = runCatching { Json.parseToJsonElement(body.orEmpty()).jsonObject }.getOrNull()
                ?: return Unknown
            // booleanOrNull also reads string content, so the isString check keeps a quoted "true"
            // from counting.
            val applies = (o["applies"] as? JsonPrimitive)
                ?.takeIf { !it.isString }?.booleanOrNull ?: return Unknown
            // A false applies needs no notice; any notice given is ignored.
            if (!applies) return DoesNotApply
            val notice = (o["notice"] as? JsonPrimitive)
                ?.takeIf { it.isString }?.content
                ?.takeIf { it.isNotBlank() }
                ?: return Unknown
            return Applies(notice)
        }
    }
}
